/*
 * Tests the accelerometer, magnetometer and gyroscope together within one countdown, feeding all
 * three through a single shared listener. Each sensor's result starts as NOT_TEST when the sensor
 * is present, or NOT_AVAILABLE when it is absent. The matching check method turns NOT_TEST into
 * TEST_PASS or TEST_FAIL once. After each change, checkAllValue looks for any NOT_TEST left; when
 * none remain, testEnd unregisters, copies the three results into the application's testData and
 * calls goNext. A skip and countdown zero push the remaining sensors to a final result through the
 * same path.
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

class SensorActivity : TestBaseActivity(){
    // 이 변수는 테스트가 진행 중인지 체크한다.
    private var isTestStarted=false
    /**
     * Each field holds one sensor's pending or final outcome. NOT_TEST means still waiting, and
     * checkAllValue treats any other value as settled.
     */
    private var resultAcc: TestResult=TestResult.NOT_TEST
    private var resultMag: TestResult=TestResult.NOT_TEST
    private var resultGyro: TestResult=TestResult.NOT_TEST
    private val sensorEventListener=object : SensorEventListener{
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }

        override fun onSensorChanged(event: SensorEvent) {
            // One listener serves all three sensors, so the event's sensor type picks which rule
            // applies.
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    val accX = event.values[0]
                    val accY = event.values[1]
                    val accZ = event.values[2]

                    // Accelerometer values are in m/s² and include gravity of about 9.81, so a
                    // device at rest stays under 10 on every axis. A movement that pushes any axis
                    // past 10 in either direction passes, for example z at 12.3 or x at -10.5.
                    if(
                        Math.abs(accX) > 10.0f || Math.abs(accY) > 10.0f || Math.abs(accZ) > 10.0f
                        )
                    {
                        // Qualifying events keep arriving until the listener is removed. checkAcc
                        // ignores every one after the first because resultAcc is no longer
                        // NOT_TEST.
                        this@SensorActivity.checkAcc(true)
                    }
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    val magX = event.values[0]
                    val magY = event.values[1]
                    val magZ = event.values[2]

                    // The first reading seeds both bounds of every axis, so the 0.0 starting
                    // values never enter the range.
                    if(isFirstMag)
                    {
                        maxMagX=magX
                        minMagX=magX
                        maxMagY=magY
                        minMagY=magY
                        maxMagZ=magZ
                        minMagZ=magZ
                        isFirstMag=false
                    }
                    else {
                        maxMagX= Math.max(maxMagX, magX)
                        maxMagY= Math.max(maxMagY, magY)
                        maxMagZ= Math.max(maxMagZ, magZ)

                        minMagX= Math.min(minMagX, magX)
                        minMagY= Math.min(minMagY, magY)
                        minMagZ= Math.min(minMagZ, magZ)

                        // Passes when the spread of readings seen on any one axis is more than 30
                        // (microtesla for this sensor type). For example, X readings of 20, 45 and
                        // 55 give 55 - 20 = 35, which passes.
                        if(
                            Math.abs(maxMagX-minMagX) > 30.0f
                            || Math.abs(maxMagY-minMagY) > 30.0f
                            || Math.abs(maxMagZ-minMagZ) > 30.0f
                        )
                        {
                            this@SensorActivity.checkMag(true)
                        }
                    }
                }
                Sensor.TYPE_GYROSCOPE -> {
                    val gyroX = event.values[0]
                    val gyroY = event.values[1]
                    val gyroZ = event.values[2]

                    if (isFirstGyro) {
                        maxGyroX = gyroX
                        minGyroX = gyroX
                        maxGyroY = gyroY
                        minGyroY = gyroY
                        maxGyroZ = gyroZ
                        minGyroZ = gyroZ
                        isFirstGyro = false
                    } else {
                        maxGyroX = Math.max(maxGyroX, gyroX)
                        maxGyroY = Math.max(maxGyroY, gyroY)
                        maxGyroZ = Math.max(maxGyroZ, gyroZ)

                        minGyroX = Math.min(minGyroX, gyroX)
                        minGyroY = Math.min(minGyroY, gyroY)
                        minGyroZ = Math.min(minGyroZ, gyroZ)

                        // The same range rule as the magnetometer, with a limit of 1 rad/s. For
                        // example, Z readings of -0.4 and 0.7 span 1.1 and pass.
                        if (
                            Math.abs(maxGyroX - minGyroX) > 1.0f || Math.abs(maxGyroY - minGyroY) > 1.0f || Math.abs(maxGyroZ - minGyroZ) > 1.0f
                        ) {
                            checkGyro(true)
                        }
                    }


                }

            }
        }

        // 각 축의 측정 범위 (최댓값, 최솟값)
        private var maxGyroX=0.0f
        private var maxGyroY=0.0f
        private var maxGyroZ=0.0f

        private var minGyroX=0.0f
        private var minGyroY=0.0f
        private var minGyroZ=0.0f

        private var maxMagX=0.0f
        private var maxMagY=0.0f
        private var maxMagZ=0.0f

        private var minMagX=0.0f
        private var minMagY=0.0f
        private var minMagZ=0.0f

        // startTest sets them again, so that each run seeds its own ranges.
        var isFirstGyro:Boolean=true
        // These two flags are not private, so startTest can reset them through the listener's
        // anonymous object type.
        var isFirstMag:Boolean=true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor)
        // The back button is shown only in single-check mode. It calls goNext directly, so it
        // bypasses testEnd and writes none of the three results to testData.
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
        startTest()
    }

    fun startTest()
    {
        if(isTestStarted) return
        isTestStarted=true
        // Resetting the flags makes the next magnetometer and gyroscope readings start fresh
        // ranges instead of extending the previous run's minimums and maximums.
        sensorEventListener.isFirstGyro=true
        sensorEventListener.isFirstMag=true
        startCount()

        val sensorManager: SensorManager =getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Each sensor is handled on its own. A missing one is marked NOT_AVAILABLE and never
        // registered, so it cannot hold up checkAllValue.
        val accel=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if(accel!=null)
        {
            sensorManager.registerListener(sensorEventListener, accel, SensorManager.SENSOR_DELAY_FASTEST)
            resultAcc = TestResult.NOT_TEST
        }
        else
        {
            resultAcc = TestResult.NOT_AVAILABLE
        }

        val mag=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if(mag!=null)
        {
            sensorManager.registerListener(sensorEventListener, mag, SensorManager.SENSOR_DELAY_FASTEST)
            resultMag = TestResult.NOT_TEST
        }
        else
        {
            resultMag = TestResult.NOT_AVAILABLE
        }

        val gyro=sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        if(gyro!=null)
        {
            sensorManager.registerListener(sensorEventListener, gyro, SensorManager.SENSOR_DELAY_FASTEST)
            resultGyro = TestResult.NOT_TEST
        }
        else
        {
            resultGyro = TestResult.NOT_AVAILABLE
        }
        // A device with none of the three sensors has nothing left to wait for.
        checkAllValue()
    }

    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text=count.toString()

        // At 0, every sensor still at NOT_TEST becomes TEST_FAIL, while settled and NOT_AVAILABLE
        // sensors keep their result. Whichever of these three calls settles the last pending
        // sensor reaches checkAllValue with nothing left and ends the test.
        if(count==0)
        {
            checkAcc( false)
            checkMag( false)
            checkGyro( false)
        }
    }

    private fun testEnd()
    {
        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.unregisterListener(sensorEventListener)

        // The results are copied to testData before goNext, so the caller or the next activity
        // sees them.
        QcheckApplication.instance.testData.accelometerResult=resultAcc
        QcheckApplication.instance.testData.magnetometerResult=resultMag
        QcheckApplication.instance.testData.gyroResult=resultGyro
        goNext()
    }

    private fun skip() {
        // Only NOT_AVAILABLE survives a skip. A sensor that already passed or failed is recorded
        // as TEST_SKIP too.
        resultAcc = if (resultAcc == TestResult.NOT_AVAILABLE) resultAcc else TestResult.TEST_SKIP
        resultGyro = if (resultGyro == TestResult.NOT_AVAILABLE) resultGyro else TestResult.TEST_SKIP
        resultMag = if (resultMag == TestResult.NOT_AVAILABLE) resultMag else TestResult.TEST_SKIP

        testEnd()
    }

    override fun goNext()
    {
        // 테스트를 하지 않고 goNext()를 호출하는 경우에는 goNext()를 종료한다.
        // (테스트가 없기 때문에 할게 없다)
        if(!isTestStarted) return
        cancelTimer()

        val sensorManager:SensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.unregisterListener(sensorEventListener)

        // Cleared before leaving, so any later testEnd or back press returns from goNext early and
        // a later resume can start a fresh run.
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

    /**
     * Called after every result change and once at the end of startTest. It ends the test only
     * when all three results are settled, so the check that settles the last one triggers testEnd.
     */
    private fun checkAllValue() {

        if (
            resultAcc != TestResult.NOT_TEST
            && resultGyro != TestResult.NOT_TEST
            && resultMag != TestResult.NOT_TEST
        ) {
            testEnd()
        }
    }

    private fun checkAcc(isSuccess: Boolean) {
        // The NOT_TEST check makes the first decision final in all three check methods. A later
        // pass cannot overwrite a failure from the countdown, and a countdown failure cannot
        // overwrite an earlier pass.
        if (resultAcc == TestResult.NOT_TEST) {
            resultAcc = if (isSuccess) TestResult.TEST_PASS else TestResult.TEST_FAIL
            checkAllValue()
        }
    }

    private fun checkMag(isSuccess: Boolean) {
        if (resultMag == TestResult.NOT_TEST) {
            resultMag = if (isSuccess) TestResult.TEST_PASS else TestResult.TEST_FAIL
            checkAllValue()
        }
    }

    private fun checkGyro(isSuccess: Boolean) {
        if (resultGyro == TestResult.NOT_TEST) {
            resultGyro =
                if (isSuccess) TestResult.TEST_PASS else TestResult.TEST_FAIL
            checkAllValue()
        }
    }
}
