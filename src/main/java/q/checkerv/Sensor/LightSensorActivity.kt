/*
 * Runs a timed light-sensor check. When the activity resumes, startTest registers a listener on
 * the default light sensor and starts the base class countdown. The test passes once a reading
 * moves more than 10 away from the first reading. A pass, a fail at countdown zero, a skip and a
 * missing sensor each write lightResult on the application's testData and then call goNext. goNext
 * stops the timer, removes the listener, and either finishes or opens the next activity's intent.
 * isTestStarted stops a second start, and it stops goNext from acting when no test is running.
 */
package q.checkerv.Sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class LightSensorActivity : TestBaseActivity(){
    // 이 변수는 테스트가 진행 중인지 체크한다.
    private var isTestStarted=false

    private val sensorEventListener=object : SensorEventListener
    {
        // Holds the first reading, and Float.MAX_VALUE means none has arrived yet. Later readings
        // are compared to this first value, not to the previous one. For example, a first reading
        // of 120 followed by 131 passes (a difference of 11), while 130 does not because 10 is not
        // more than 10.
        private var sensorValue=Float.MAX_VALUE
        override fun onSensorChanged(event: SensorEvent) {
            if(event.sensor.type==Sensor.TYPE_LIGHT)
            {
                Log.d("lightSensor!!!", "light value = "+event.values[0])
                if(sensorValue == Float.MAX_VALUE) sensorValue=event.values[0]
                else
                {
                    if(Math.abs(event.values[0]-sensorValue) > 10) this@LightSensorActivity.success()
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_sensor)

        // The back button is shown only in single-check mode. It calls goNext without writing
        // lightResult, so the earlier value stays.
        if(intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false))
        {
            findViewById<ImageButton>(R.id.btnBack).setOnClickListener{
                goNext()
            }
            findViewById<ImageButton>(R.id.btnBack).visibility= View.VISIBLE
        }

        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            skip()
        }
    }

    override fun onResume() {
        super.onResume()
        // startTest runs on every resume, but its isTestStarted guard makes a resume during a
        // running test do nothing.
        startTest()
    }

    fun startTest()
    {
        if(isTestStarted) return
        isTestStarted=true
        startCount()

        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor=sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        // let yields null only when there is no default light sensor, and that is the only case
        // sent to notAvailable.
        if(sensor?.let {
                sensorManager.registerListener(
                    sensorEventListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL)
            }==null)
        {
            notAvailable()
        }

    }

    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text=count.toString()

        // Reaching 0 before any qualifying change in the reading records a failure.
        if(count==0)
        {
            fail()
        }
    }
    private fun success()
    {
        QcheckApplication.instance.testData.lightResult= TestResult.TEST_PASS
        goNext()
    }
    private fun fail()
    {
        QcheckApplication.instance.testData.lightResult= TestResult.TEST_FAIL
        goNext()
    }
    private fun skip()
    {
        QcheckApplication.instance.testData.lightResult= TestResult.TEST_SKIP
        goNext()
    }
    private fun notAvailable()
    {
        QcheckApplication.instance.testData.lightResult= TestResult.NOT_AVAILABLE
        goNext()
    }

    override fun goNext()
    {
        // 테스트를 하지 않고 goNext()를 호출하는 경우에는 goNext()를 종료한다.
        // (테스트가 없기 때문에 할게 없다)
        if(!isTestStarted) return
        cancelTimer()

        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // notAvailable is the only outcome reached without a listener being registered, so only
        // then is unregistering skipped.
        if(QcheckApplication.instance.testData.lightResult != TestResult.NOT_AVAILABLE)
        {
            // 리스너가 등록되어있음으로 해제한다.
            sensorManager.unregisterListener(sensorEventListener)
        }

        // Cleared before leaving so that a later resume of this activity can start a fresh run.
        isTestStarted=false
        if(intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false))
        {
            finish()
        }
        else
        {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }


    }
}
