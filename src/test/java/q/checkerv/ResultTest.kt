/*
 * Covers the result list, re-running one test from that list, sending results, the LCD screen, and
 * how TestData is stored and read back. Tests write app.testData fields directly and then build
 * the screen under test. A re-run goes through the same WifiActivity as the chain, but it is
 * started with EXTRA_SINGLE_CHECK, so it finishes and the list shows the new result on resume.
 * Storage is checked by building a new TestData, which is expected to load what save or a
 * successful send wrote.
 */
package q.checkerv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import q.checkerv.Camera.CameraActivity
import q.checkerv.Network.WifiActivity
import q.checkerv.data.TestData
import q.checkerv.data.TestResult
import q.checkerv.data.TestResult.*
import q.checkerv.data.TestResultItem

/** The result list with re-runs and sending, the LCD screen, and the saved run on the main screen. */
@RunWith(RobolectricTestRunner::class)
class ResultTest {
    /**
     * Getters, so each use reads the current application instance and its testData.
     */
    private val app get() = QcheckApplication.instance
    private val data get() = app.testData

    /**
     * Rows are found by enum ordinal, because the adapter holds one row per TestResultItem in
     * declaration order; subtracting firstVisiblePosition turns that position into a child index
     * of the list.
     */
    private fun ListView.row(item: TestResultItem): View = getChildAt(item.ordinal - firstVisiblePosition)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The send button sits in the BOTTOM_VIEW row, and building that row with getView reaches the
     * button even when the row is not laid out on screen.
     */
    private fun send(screen: ResultActivity) {
        val list = screen.findViewById<ListView>(R.id.resultList)
        list.adapter.getView(TestResultItem.BOTTOM_VIEW.ordinal, null, list).findViewById<Button>(R.id.btnSend).performClick()
    }

    @Test
    fun listShowsEveryRowRerunsOneTestAndSendsTheResults() {
        // A failed and a skipped result are set before the screen is built, so these rows start
        // from known values.
        data.wifiResult = TEST_FAIL
        data.bluetoothResult = TEST_SKIP
        val ctl = Robolectric.buildActivity(ResultActivity::class.java).setup()
        val screen = ctl.get()
        val list = screen.findViewById<ListView>(R.id.resultList)
        assertEquals(TestResultItem.values().size, list.adapter.count)
        TestResultItem.values().forEach {
            val view = list.adapter.getView(it.ordinal, null, list)
            // viewType 0 is a title row that is a bare TextView, 1 is a test row with a title and
            // a result, and any other type is the bottom row with the send button.
            when (it.viewType()) {
                0 -> assertEquals(it.title(), (view as TextView).text.toString())
                1 -> assertEquals(it.title() + "|" + it.resultString(), view.text(R.id.tvTitle) + "|" + view.text(R.id.tvResult))
                else -> assertTrue(view.findViewById<Button>(R.id.btnSend).hasOnClickListeners())
            }
        }
        assertEquals("Network", list.row(TestResultItem.NETWORK_TITLE).text(R.id.tvTitle))
        assertEquals("Wi-Fi Fail", list.row(TestResultItem.WIFI).let { it.text(R.id.tvTitle) + " " + it.text(R.id.tvResult) })

        // Clicking the Wi-Fi row starts WifiActivity; pausing the controller first mirrors Android
        // leaving the list for that screen.
        list.performItemClick(list.row(TestResultItem.WIFI), TestResultItem.WIFI.ordinal, 0)
        ctl.pause()
        val wifi = startedBy(screen, WifiActivity::class.java)
        assertTrue(wifi.intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false))
        wifi.tick(9)
        assertTrue(wifi.isFinishing)
        // On resume, the list shows the new Wi-Fi Pass, while rows that were not re-run keep
        // Skipped and Not tested.
        ctl.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pass", list.row(TestResultItem.WIFI).text(R.id.tvResult))
        assertEquals("Skipped", list.row(TestResultItem.BLUETOOTH).text(R.id.tvResult))
        assertEquals("Not tested", list.row(TestResultItem.GPS).text(R.id.tvResult))

        // The send below succeeds with QC1005; failedSendSaysSoAndStoresNothing uses QC9999 and
        // gets the failure.
        data.testCode = "QC1005"
        app.promotion = QcheckApplication.PromotionInfo(1, "Trade-in bonus")
        send(screen)
        waitUntil("the result code") { data.resultCode != null }
        // The result code is R followed by six digits, and a fresh TestData already holds it, so a
        // successful send also saves it.
        assertTrue(data.resultCode!!.matches(Regex("R\\d{6}")))
        assertEquals(data.resultCode, TestData().resultCode)
        // A successful send goes on to the LCD screen.
        startedBy(screen, LCDActivity::class.java)
    }

    @Test
    fun failedSendSaysSoAndStoresNothing() {
        // A failed send shows the toast, leaves resultCode null both in memory and in the stored
        // file, and starts no screen.
        data.testCode = "QC9999"
        val screen = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        send(screen)
        waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sending the results failed.", ShadowToast.getTextOfLatestToast())
        assertNull(data.resultCode)
        assertNull(TestData().resultCode)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun lcdCyclesColoursShowsImeiAndCodeAndClosesFromTheLastColour() {
        // READ_PHONE_STATE is granted before the IMEI is set, because reading the IMEI needs that
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei("490154203237518")
        data.testCode = "QC1005"
        val lcd = Robolectric.buildActivity(LCDActivity::class.java, Intent(app, LCDActivity::class.java)).setup().get()
        val info = lcd.findViewById<Button>(R.id.info).text.toString()
        assertTrue(info, info.contains("490154203237518") && info.contains("QC1005"))

        val goto = lcd.findViewById<Button>(R.id.btnGotoResult)
        // Ten states are recorded: the first before any tap, then one after each of nine taps,
        // each as the background colour paired with whether the goto button is visible.
        val seen = (0 until 10).map { i ->
            if (i > 0) lcd.findViewById<Button>(R.id.layoutclick).performClick()
            ((lcd.findViewById<View>(R.id.lcdLayout).background as ColorDrawable).color) to (goto.visibility == View.VISIBLE)
        }
        val cycle = listOf(Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK)
        // The colours run white, red, green, blue, black and wrap back to white; the goto button
        // shows only on black, so two rounds check both the wrap and the hiding.
        assertEquals((cycle + cycle).map { it to (it == Color.BLACK) }, seen)
        goto.performClick()
        assertTrue(lcd.isFinishing)
    }

    @Test
    fun finishedRunOffersRestartAndResultAfterTheAppStartsAgain() {
        // A run with a result code is saved, then app.onCreate reloads it as a fresh start would.
        data.testCode = "QC1005"
        data.resultCode = "R000001"
        data.save()
        app.onCreate()
        val main = launchApp()
        // With a finished run on file, Start is hidden and the other bottom layout is shown, whose
        // result button opens the list.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.anotherBottomLayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnStart).visibility)
        main.findViewById<Button>(R.id.btnResult).performClick()
        startedBy(main, ResultActivity::class.java)
    }

    /**
     * Maps every declared field of TestData except testCode to its value; arrays become lists so
     * that equals compares their contents.
     */
    private fun stored(d: TestData) = TestData::class.java.declaredFields.filter { it.name != "testCode" }
        .associate { f -> f.isAccessible = true; f.name to f.get(d).let { if (it is Array<*>) it.toList() else it } }

    @Test
    fun savedRunRoundTripsThroughTheFileAndAnUnfinishedOneKeepsTheFields() {
        // Each TestResult field gets an entry from 1 to 4 of TestResult, in field order, so
        // neighbouring fields hold different values and a field read from the wrong key would
        // show.
        TestData::class.java.declaredFields.filter { it.type == TestResult::class.java }.forEachIndexed { i, f ->
            f.isAccessible = true
            f.set(data, TestResult.values()[1 + i % 4])
        }
        data.spkMicResult = arrayOf(TEST_FAIL, NOT_AVAILABLE, TEST_PASS)
        data.resultCode = "R000042"
        // toJson followed by fromJson on a new TestData must reproduce every field, and so must
        // save followed by a fresh TestData.
        val copy = TestData().apply { fromJson(data.toJson()) }
        assertEquals(stored(data), stored(copy))
        data.save()
        assertEquals(stored(data), stored(TestData()))

        // An empty resultCode marks the run as unfinished: reading it gives a null resultCode and
        // leaves the result fields alone, so wifiResult stays TEST_FAIL despite the TEST_PASS in
        // the JSON.
        val unfinished = JSONObject(data.toJson().toString()).put("resultCode", "").put("wifiResult", "TEST_PASS")
        copy.wifiResult = TEST_FAIL
        copy.fromJson(unfinished)
        assertNull(copy.resultCode)
        assertEquals(TEST_FAIL, copy.wifiResult)
    }

    @Test
    fun speakerMicResultPrefersSkipThenPassThenFail() {
        // Each call replaces spkMicResult on the shared data and returns calSpkMicResult.
        fun cal(vararg r: TestResult) = data.apply { spkMicResult = arrayOf(*r) }.calSpkMicResult()
        // These cases fit a rule that ranks skip first, then pass, then fail, and that keeps
        // all-not-tested as NOT_TEST.
        assertEquals(NOT_TEST, cal(NOT_TEST, NOT_TEST))
        assertEquals(TEST_FAIL, cal(NOT_TEST, TEST_FAIL))
        assertEquals(TEST_PASS, cal(TEST_FAIL, TEST_PASS, NOT_TEST))
        assertEquals(TEST_SKIP, cal(TEST_PASS, TEST_FAIL, TEST_SKIP))
    }

    @Test
    fun onlyTestRowsWithAnAvailableResultRerunInSingleCheckMode() {
        // Rows that are not test rows cannot be re-run and give no intent.
        TestResultItem.values().filter { it.viewType() != 1 }.forEach {
            assertFalse(it.name, it.canRetest())
            assertNull(it.getIntent(app))
        }
        TestResultItem.values().filter { it.viewType() == 1 }.forEach {
            assertTrue(it.name, it.getIntent(app)!!.getBooleanExtra(EXTRA_SINGLE_CHECK, false))
        }
        // canRetest follows the row's current result: only NOT_AVAILABLE blocks a re-run.
        TestResult.values().forEach {
            data.wifiResult = it
            assertEquals(it.name, it != NOT_AVAILABLE, TestResultItem.WIFI.canRetest())
        }
        // wifiResult now holds the last TestResult value, and with it WIFI gives no intent.
        assertNull(TestResultItem.WIFI.getIntent(app))
        // Both camera rows open CameraActivity; the CAMERA_TYPE extra tells them apart.
        assertEquals(CameraActivity.FRONT_CAMERA, TestResultItem.FRONT_CAMERA.getIntent(app)!!.getIntExtra(CameraActivity.CAMERA_TYPE, 0))
        assertEquals(CameraActivity.REAR_CAMERA, TestResultItem.REAR_CAMERA.getIntent(app)!!.getIntExtra(CameraActivity.CAMERA_TYPE, 0))
    }
}
