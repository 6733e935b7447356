/*
 * Runs a timed proximity-sensor check. startTest starts the countdown and registers a listener on
 * the default proximity sensor at the fastest rate. Any reading that differs from the first one
 * passes the test. Each outcome writes proximityResult on the application's testData before
 * calling goNext. goNext stops the timer, unregisters the listener unless the result is
 * NOT_AVAILABLE, and then finishes or moves to the next activity. Devices whose model matches
 * isS10Series are recorded as NOT_AVAILABLE without any listening.
 */
package q.checkerv.Sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class ProximityActivity : TestBaseActivity() {
    // 이 변수는 테스트가 진행 중인지 체크한다.
    private var isTestStarted=false

    // 첫 측정값을 저장해 두고, 값이 바뀌면 통과로 처리한다.
    private var sensorValue= Float.MIN_VALUE
    private val sensorEventListener= object : SensorEventListener{
        override fun onSensorChanged(event: SensorEvent) {
            if(event.sensor.type==Sensor.TYPE_PROXIMITY)
            {
                // Float.MIN_VALUE is the smallest positive float and marks that no reading has
                // arrived yet. For example, a first reading of 5.0 followed by 0.0 calls success,
                // while repeated readings of 5.0 keep waiting.
                if(sensorValue==Float.MIN_VALUE) sensorValue=event.values[0]
                else if(sensorValue != event.values[0]) {

                    success()

                }
            }

        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proximity)

        // The back button is shown only in single-check mode. It calls goNext without writing
        // proximityResult, so the earlier value stays.
        if(intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false))
        {
            findViewById<ImageButton>(R.id.btnBack).setOnClickListener{
                goNext()
            }
            findViewById<ImageButton>(R.id.btnBack).visibility=View.VISIBLE
        }

        findViewById<Button>(R.id.btnSkip).setOnClickListener {
            skip()
        }
    }

    override fun onResume() {
        super.onResume()
        // The isTestStarted guard in startTest makes a resume during a running test do nothing.
        startTest()
    }


    fun startTest()
    {
        if(isTestStarted) return
        isTestStarted=true
        // A new run starts without a first reading.
        sensorValue=Float.MIN_VALUE
        startCount()

        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor=sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Null here means there is no proximity sensor. The listed models get NOT_AVAILABLE even
        // when the sensor exists, and are checked first so that no listener is registered for them.
        if(isS10Series() || sensor?.let {
                // Only whether this is null matters, not the Boolean that registerListener
                // returns. The let is null only when getDefaultSensor found no sensor.
                sensorManager.registerListener(sensorEventListener,sensor, SensorManager.SENSOR_DELAY_FASTEST)
            }==null)
        {
            notAvailable()
        }

    }

    // S10 계열 모델은 근접 센서 테스트를 NOT_AVAILABLE로 처리한다.
    fun isS10Series():Boolean
    {
        // The model string is compared with three prefixes, ignoring case, and a match on any one
        // of them returns true.
        val model=QcheckApplication.instance.model
        var ret:Boolean=false

        ret = ret || model.startsWith("SM-G975", ignoreCase = true)
        ret = ret || model.startsWith("SM-G973", ignoreCase = true)
        ret = ret || model.startsWith("SM-G970", ignoreCase = true)

        return ret
    }
    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text=count.toString()

        // Reaching 0 before the reading changes records a failure.
        if(count==0)
        {
            fail()
        }
    }

    private fun success()
    {
        QcheckApplication.instance.testData.proximityResult=TestResult.TEST_PASS
        goNext()
    }
    private fun fail()
    {
        QcheckApplication.instance.testData.proximityResult=TestResult.TEST_FAIL
        goNext()
    }
    private fun skip() {
        QcheckApplication.instance.testData.proximityResult = TestResult.TEST_SKIP
        goNext()
    }
    private fun notAvailable()
    {
        QcheckApplication.instance.testData.proximityResult=TestResult.NOT_AVAILABLE
        goNext()
    }

    override fun goNext()
    {
        // 테스트를 하지 않고 goNext()를 호출하는 경우에는 goNext()를 종료한다.
        // (테스트가 없기 때문에 할게 없다)
        if(!isTestStarted) return
        cancelTimer()
        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager


        // Both a missing sensor and a listed model end as NOT_AVAILABLE without registering the
        // listener, so only then is unregistering skipped.
        if(QcheckApplication.instance.testData.proximityResult != TestResult.NOT_AVAILABLE)
        {

            // 리스너가 등록되어있음으로 해제한다.
            sensorManager.unregisterListener(sensorEventListener)
        }

        // Cleared before leaving so that a later resume can start a fresh run.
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
