/*
 * Checks the first part of the test chain, from Wi-Fi to multi-touch, together with the order of
 * the whole chain and the single-check mode. Each test builds a screen from the intent that
 * app.getNextActivityIntent makes after the previous screen. It then feeds that screen shadow
 * events (sensor readings, a found Bluetooth device, a location fix or touches) and reads both the
 * result stored in app.testData and the next screen started. A sensor must be added to the shadow
 * SensorManager before the screen is built, because a screen built without it records
 * NOT_AVAILABLE. Touch tests go through a parent screen that learns its child's outcome only
 * through returnResult.
 */
package q.checkerv

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.Button
import android.widget.GridLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import q.checkerv.Button.BackBtnActivity
import q.checkerv.Button.HomeBtnActivity
import q.checkerv.Button.MenuBtnActivity
import q.checkerv.Button.PwrBtnActivity
import q.checkerv.Button.VolDownActivity
import q.checkerv.Button.VolUpActivity
import q.checkerv.Camera.CameraActivity
import q.checkerv.EarphoneJack.EarphonJackActivity
import q.checkerv.Network.BTActivity
import q.checkerv.Network.LocationActivity
import q.checkerv.Network.WifiActivity
import q.checkerv.Sensor.LightSensorActivity
import q.checkerv.Sensor.ProximityActivity
import q.checkerv.Sensor.SensorActivity
import q.checkerv.SpeakerMic.SpkMicActivity
import q.checkerv.Touch.MulTouchActivity
import q.checkerv.Touch.MultiTouchActivity
import q.checkerv.Touch.ScrTouchActivity
import q.checkerv.Touch.TouchActivity
import q.checkerv.Vibrator.VibratorActivity
import q.checkerv.data.TestResult.NOT_AVAILABLE
import q.checkerv.data.TestResult.NOT_TEST
import q.checkerv.data.TestResult.TEST_FAIL
import q.checkerv.data.TestResult.TEST_PASS
import q.checkerv.data.TestResult.TEST_SKIP
import q.checkerv.data.TestResultItem
import java.time.Duration

/** The first part of the test chain: Wifi to Multi-touch record their results and start the next test; chain order and sensor rules. */
@RunWith(RobolectricTestRunner::class)
class SensorChainTest {
    /**
     * Getters, so each use reads the current application instance and the system services it
     * holds.
     */
    private val app get() = QcheckApplication.instance
    private val data get() = app.testData
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locations get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** Starts [cls] from the intent that a screen of class [after] builds. */
    private fun <T : Activity> start(after: Class<out Activity>, cls: Class<T>): T =
        Robolectric.buildActivity(cls, app.getNextActivityIntent(Robolectric.buildActivity(after).get())).setup().get()

    /**
     * Class name of the next screen this one started, or null if none; reading it takes that start
     * off the queue, so a second call sees the start after it.
     */
    private fun next(screen: Activity) = shadowOf(screen).nextStartedActivity?.component?.className

    /**
     * Adds one sensor of each type to the shadow manager, so that getDefaultSensor for that type
     * finds it.
     */
    private fun has(vararg types: Int) = types.forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }

    /**
     * Sends the readings to every registered listener as an event of the type's default sensor, so
     * the type must be added with has first.
     */
    private fun send(type: Int, vararg v: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), v).build())

    /**
     * Accelerometer, magnetometer and gyroscope results, in that order, for comparing with
     * three-element lists.
     */
    private fun sensorResults() = listOf(data.accelometerResult, data.magnetometerResult, data.gyroResult)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Broadcasts ACTION_FOUND with a shadow device, and idle then delivers it to the registered
     * receivers.
     */
    private fun deviceFound() {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")))
        idle()
    }

    /**
     * Builds a touch event with n finger pointers, with ids 0 to n-1, spread 300 px apart on one
     * row; at goes into the action's pointer-index bits, which POINTER_DOWN and POINTER_UP use to
     * say which finger changed.
     */
    private fun fingers(action: Int, n: Int, at: Int = 0) = MotionEvent.obtain(0, 0, action or (at shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n,
        Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
        Array(n) { MotionEvent.PointerCoords().apply { x = 200f + 300 * it; y = 600f; pressure = 0.2f } },
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)

    @Test
    fun wifiPassesWhenWifiIsOn() {
        // After MainActivity the first test is WifiActivity.
        val screen = start(MainActivity::class.java, WifiActivity::class.java)
        screen.tick(9)
        assertEquals(TEST_PASS, data.wifiResult)
        assertEquals(BTActivity::class.java.name, next(screen))
    }

    @Test
    fun bluetoothPassesOnAFoundDevice() {
        val screen = start(WifiActivity::class.java, BTActivity::class.java)
        deviceFound()
        assertEquals(TEST_PASS, data.bluetoothResult)
        assertEquals(LocationActivity::class.java.name, next(screen))
    }

    @Test
    fun bluetoothSkipIsKeptAndAPhoneWithoutBluetoothIsNotAvailable() {
        val screen = start(WifiActivity::class.java, BTActivity::class.java)
        // A skip recorded before a device turns up is not overwritten when the device is found.
        screen.findViewById<Button>(R.id.btnSkip).performClick()
        deviceFound()
        assertEquals(TEST_SKIP, data.bluetoothResult)
        // A screen built without Bluetooth support records NOT_AVAILABLE at once and moves on to
        // location.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val none = start(WifiActivity::class.java, BTActivity::class.java)
        assertEquals(NOT_AVAILABLE, data.bluetoothResult)
        assertEquals(LocationActivity::class.java.name, next(none))
    }

    @Test
    fun locationPassesOnAFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val screen = start(BTActivity::class.java, LocationActivity::class.java)
        // The fix goes to the location listeners, and idle runs what follows from it.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = 127.0 })
        idle()
        assertEquals(TEST_PASS, data.locationResult)
        assertEquals(SensorActivity::class.java.name, next(screen))
    }

    @Test
    fun locationTimeoutPassesWhileAProviderIsOnAndFailsWhenBothAreOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With only the network provider on, the timeout still passes.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        start(BTActivity::class.java, LocationActivity::class.java).tick(0)
        assertEquals(TEST_PASS, data.locationResult)
        // The screen that timed out must have removed its location listener.
        assertTrue("no update is left asked for", locations.locationUpdateListeners.isEmpty())
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, the same timeout fails instead.
        val off = start(BTActivity::class.java, LocationActivity::class.java)
        off.tick(0)
        assertEquals(TEST_FAIL, data.locationResult)
        assertEquals(SensorActivity::class.java.name, next(off))
    }

    @Test
    fun sensorsPassWhenThePhoneIsMoved() {
        has(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)
        val screen = start(LocationActivity::class.java, SensorActivity::class.java)
        // Readings well over the pass levels: the accelerometer's y is 12.4, the magnetometer's x
        // moves by 36 between two readings, and the gyroscope's z moves by 1.1.
        send(Sensor.TYPE_ACCELEROMETER, 0.3f, 12.4f, 1.2f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, 40f)
        send(Sensor.TYPE_MAGNETIC_FIELD, -16f, -5f, 40f)
        send(Sensor.TYPE_GYROSCOPE, 0f, 0f, -0.4f)
        send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0.7f)
        assertEquals(listOf(TEST_PASS, TEST_PASS, TEST_PASS), sensorResults())
        assertEquals(ProximityActivity::class.java.name, next(screen))
    }

    @Test
    fun sensorThresholdsAndTimeoutKeepsDecidedResults() {
        has(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)
        val under = start(LocationActivity::class.java, SensorActivity::class.java)
        // The cases bracket the limits: an accelerometer value of exactly 10 fails while 10.01
        // passes, a magnetometer change of 29.9 fails while 30.1 passes, and a gyroscope change of
        // 0.99 fails.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, -10f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 0f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 29.9f, 0f, 0f)
        send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f)
        send(Sensor.TYPE_GYROSCOPE, 0f, 0.99f, 0f)
        // With all three sensors below their limits, the timeout fails each one and goes on to
        // proximity.
        under.tick(0)
        assertEquals(listOf(TEST_FAIL, TEST_FAIL, TEST_FAIL), sensorResults())
        assertEquals(ProximityActivity::class.java.name, next(under))
        val over = start(LocationActivity::class.java, SensorActivity::class.java)
        send(Sensor.TYPE_ACCELEROMETER, 10.01f, 0f, 0f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 0f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -30.1f)
        // With the gyroscope still undecided the screen waits; the timeout then keeps the two
        // passes and fails only the gyroscope.
        assertNull(next(over))
        over.tick(0)
        assertEquals(listOf(TEST_PASS, TEST_PASS, TEST_FAIL), sensorResults())
        assertEquals(ProximityActivity::class.java.name, next(over))
    }

    @Test
    fun missingSensorsAreNotAvailable() {
        // No light sensor has been added, so the screen records NOT_AVAILABLE and moves straight
        // on.
        val light = start(ProximityActivity::class.java, LightSensorActivity::class.java)
        assertEquals(NOT_AVAILABLE, data.lightResult)
        assertEquals(TouchActivity::class.java.name, next(light))
        val none = start(LocationActivity::class.java, SensorActivity::class.java)
        assertEquals(listOf(NOT_AVAILABLE, NOT_AVAILABLE, NOT_AVAILABLE), sensorResults())
        assertEquals(ProximityActivity::class.java.name, next(none))
        // With only the gyroscope missing, it records NOT_AVAILABLE, and the other two passing is
        // enough to move on without a timeout.
        has(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val screen = start(LocationActivity::class.java, SensorActivity::class.java)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 11f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 0f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 31f, 0f)
        assertEquals(NOT_AVAILABLE, data.gyroResult)
        assertEquals(ProximityActivity::class.java.name, next(screen))
    }

    @Test
    fun proximityPassesOnAnyChange() {
        has(Sensor.TYPE_PROXIMITY)
        val screen = start(SensorActivity::class.java, ProximityActivity::class.java)
        // A change from 5 to 0 passes.
        send(Sensor.TYPE_PROXIMITY, 5f)
        send(Sensor.TYPE_PROXIMITY, 0f)
        assertEquals(TEST_PASS, data.proximityResult)
        assertEquals(LightSensorActivity::class.java.name, next(screen))
    }

    @Test
    fun proximityIsNotAvailableOnListedModelsOnly() {
        has(Sensor.TYPE_PROXIMITY)
        // SM-G977N is not on the list, so the screen waits for readings, leaving NOT_TEST and
        // starting nothing.
        ShadowBuild.setModel("SM-G977N")
        val other = start(SensorActivity::class.java, ProximityActivity::class.java)
        assertEquals(NOT_TEST, data.proximityResult)
        assertNull(next(other))
        for (model in listOf("SM-G975F", "sm-g973n", "SM-G970U")) {
            // The result is reset so that each model's NOT_AVAILABLE comes from its own screen.
            data.proximityResult = NOT_TEST
            ShadowBuild.setModel(model)
            val screen = start(SensorActivity::class.java, ProximityActivity::class.java)
            // Each of these models, including the lower-case sm-g973n, skips the test as
            // NOT_AVAILABLE.
            assertEquals(model, NOT_AVAILABLE, data.proximityResult)
            assertEquals(LightSensorActivity::class.java.name, next(screen))
        }
        // Four proximity screens were built, but only other, still waiting, keeps a listener, so
        // the screens that skipped on a listed model registered none or removed theirs.
        assertEquals("only the running screen listens", 1, shadowOf(sensors).listeners.size)
    }

    @Test
    fun lightPassesOnAChangeOverTen() {
        has(Sensor.TYPE_LIGHT)
        val screen = start(ProximityActivity::class.java, LightSensorActivity::class.java)
        // A change of exactly 10, from 100 to 110, does not pass; 89 differs from both earlier
        // readings by more than 10, and it passes.
        send(Sensor.TYPE_LIGHT, 100f)
        send(Sensor.TYPE_LIGHT, 110f)
        assertEquals(NOT_TEST, data.lightResult)
        assertNull(next(screen))
        send(Sensor.TYPE_LIGHT, 89f)
        assertEquals(TEST_PASS, data.lightResult)
        assertEquals(TouchActivity::class.java.name, next(screen))
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    fun touchPassesWhenEveryCellIsTouched() {
        ShadowChoreographer.setPaused(true) // the grid lays itself out again on every frame
        val screen = start(LightSensorActivity::class.java, TouchActivity::class.java)
        val scr = startedBy(screen, ScrTouchActivity::class.java)
        // Twenty milliseconds of looper time let the grid lay out, so the cell positions read
        // below are real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val grid = scr.findViewById<GridLayout>(R.id.mygrid)
        for (i in 0 until grid.childCount) {
            val cell = grid.getChildAt(i)
            // Each cell gets a down and an up at its on-screen centre.
            val at = IntArray(2).also { cell.getLocationOnScreen(it) }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                scr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + cell.width / 2f, at[1] + cell.height / 2f, 0))
        }
        // Touching every cell finishes the child screen; its result reaches TouchActivity only
        // through returnResult.
        assertTrue(scr.isFinishing)
        returnResult(screen, scr)
        assertEquals(TEST_PASS, data.touchResult)
        assertEquals(MultiTouchActivity::class.java.name, next(screen))
    }

    @Test
    fun multiTouchPassesOnTwoFingersThenAllUp() {
        val screen = start(TouchActivity::class.java, MultiTouchActivity::class.java)
        val mul = startedBy(screen, MulTouchActivity::class.java)
        // One finger going down and up is not enough to finish the screen.
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1))
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1))
        assertFalse(mul.isFinishing)
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1))
        // A second finger lands at pointer index 1, then comes a move, then the fingers lift one
        // at a time; the screen finishes only after the last one is up.
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 1))
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2))
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 2, 1))
        mul.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1))
        assertTrue(mul.isFinishing)
        returnResult(screen, mul)
        assertEquals(TEST_PASS, data.multiTouchResult)
        assertEquals(HomeBtnActivity::class.java.name, next(screen))
    }

    @Test
    fun touchCountdownsGoOnAfterAPause() {
        for (cls in listOf(ScrTouchActivity::class.java, MulTouchActivity::class.java)) {
            // Not made visible: a laid-out grid would hold the looper's messages behind its next frame.
            val screen = Robolectric.buildActivity(cls).create().start().resume().pause().resume().get()
            // Eleven seconds of looper time run each countdown out even after a pause and resume,
            // and the screen finishes with TestResult false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            assertTrue(cls.simpleName, screen.isFinishing)
            // getBooleanExtra defaults to true and a missing intent gives null, so only an
            // explicit false extra passes this check.
            assertEquals(false, shadowOf(screen).resultIntent?.getBooleanExtra("TestResult", true))
        }
    }

    @Test
    fun chainFollowsTheResultOrderFrontCameraThenRearThenResults() {
        // The expected order ends with CameraActivity twice, front then rear, followed by
        // speaker-mic, earphone jack and the result list.
        val order = listOf(WifiActivity::class.java, BTActivity::class.java, LocationActivity::class.java,
            SensorActivity::class.java, ProximityActivity::class.java, LightSensorActivity::class.java,
            TouchActivity::class.java, MultiTouchActivity::class.java, HomeBtnActivity::class.java,
            PwrBtnActivity::class.java, VolUpActivity::class.java, VolDownActivity::class.java,
            BackBtnActivity::class.java, MenuBtnActivity::class.java, VibratorActivity::class.java,
            CameraActivity::class.java, CameraActivity::class.java, SpkMicActivity::class.java,
            EarphonJackActivity::class.java, ResultActivity::class.java)
        // The loop asks getNextActivityIntent with each screen in turn; no screen is set up, and
        // MainActivity is only built.
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val cameras = mutableListOf<Int>()
        for (cls in order) {
            val intent = app.getNextActivityIntent(screen)
            assertEquals(cls.name, intent.component?.className)
            val built = Robolectric.buildActivity(cls as Class<Activity>, intent)
            // Camera screens are created before cameraType is read; the other screens are only
            // built.
            screen = (if (cls == CameraActivity::class.java) built.create() else built).get()
            if (screen is CameraActivity) cameras += screen.cameraType
        }
        assertEquals(listOf(CameraActivity.FRONT_CAMERA, CameraActivity.REAR_CAMERA), cameras)
    }

    @Test
    fun singleCheckFinishesInsteadOfGoingOn() {
        // The WIFI row's intent carries EXTRA_SINGLE_CHECK, and with it the screen finishes after
        // passing and starts nothing.
        val screen = Robolectric.buildActivity(WifiActivity::class.java, TestResultItem.WIFI.getIntent(app)).setup().get()
        screen.tick(9)
        assertEquals(TEST_PASS, data.wifiResult)
        assertTrue(screen.isFinishing)
        assertNull(next(screen))
    }
}
