/*
 * Checks the main screen after a full launch: the device fields it fills, the product and
 * sale-IMEI lookups, the code field, QR scanning and the start of an inspection. Lookups can take
 * real time, so tests wait with waitUntil, which idles the main looper until a view or app state
 * changes; fixed steps use idle or idleFor instead. Results are read back from the views and from
 * QcheckApplication.instance, where the start flow leaves the test code, promotion and IMEI.
 * ShadowBuild values are set before mainScreen so that the launch and the lookup see them.
 */
package q.checkerv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import q.checkerv.Network.WifiActivity
import java.time.Duration

/** The main screen, IMEI entry, QR scan, starting an inspection, the IMEI guide. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * An IMEI the tests expect to stay Available after its sale check, and below it one that the
     * check answers as Unavailable; the bad inputs in imeiLuhnCheckGatesTheSaleCheck start no
     * check, while both of these do.
     */
    private val saleImei = "490154203237518"
    private val notForSaleImei = "356938035643809"

    /**
     * tvPrice stays empty until the product lookup has answered, so waiting for text there makes
     * every test start from a settled screen.
     */
    private fun mainScreen(): MainActivity {
        val main = launchApp()
        waitUntil("the product lookup") { main.text(R.id.tvPrice).isNotEmpty() }
        return main
    }

    /**
     * Only a dialog that is still showing counts; a latest dialog that has been dismissed gives
     * null.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** True while a LoadingDialog waits for a server answer. */
    private fun MainActivity.loading() = fragmentManager.findFragmentByTag("loading") != null

    /**
     * Waits until the showing dialog is a list, which is the promotion choice, then clicks the row
     * at index; index 1 gives promotion id 2 in the inspection test.
     */
    private fun choosePromotion(index: Int) {
        waitUntil("the promotion choice") { dialog()?.listView != null }
        shadowOf(dialog()).clickOnItem(index)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The text is set while the IMEI field has focus, and focus then moves to the code field,
     * because leaving the IMEI field is what starts the sale check.
     */
    private fun MainActivity.enterImei(imei: String) {
        val field = findViewById<EditText>(R.id.tvImei)
        field.requestFocus()
        field.setText(imei)
        findViewById<EditText>(R.id.testCodeInput).requestFocus()
    }

    /**
     * Both fields are filled and Start is tapped without moving focus, so no sale check starts
     * unless the IMEI field had focus beforehand.
     */
    private fun MainActivity.startWithCode(code: String) {
        findViewById<EditText>(R.id.tvImei).setText(saleImei)
        findViewById<EditText>(R.id.testCodeInput).setText(code)
        findViewById<Button>(R.id.btnStart).performClick()
    }

    @Test
    fun mainScreenShowsTheDeviceAndAsksTheServer() {
        val main = mainScreen()
        assertEquals("Available", main.text(R.id.tvPrice))
        // tvModelName matches Robolectric's default Build.MODEL, since this test sets no model.
        assertEquals("robolectric", main.text(R.id.tvModelName))
        assertEquals(QcheckApplication.instance.manufacturer, main.text(R.id.tvManufacturer))
        assertEquals(QcheckApplication.instance.osVer, main.text(R.id.tvOsVer))
        // Only the GB suffix is checked, because the disk size depends on the machine that runs
        // the test.
        assertTrue(main.text(R.id.tvDiskCapa).endsWith("GB"))
        assertEquals("Ver 1.0", main.text(R.id.version))
        assertEquals(1201, QcheckApplication.instance.product?.pro_num)
    }

    @Test
    fun unknownModelIsUnavailableAndCannotStart() {
        // A model that the lookup does not know leaves tvPrice Unavailable, and Start then answers
        // with the unsupported toast.
        ShadowBuild.setModel("Unknown-X1")
        val main = mainScreen()
        assertEquals("Unavailable", main.text(R.id.tvPrice))
        main.startWithCode("QC1001")
        assertEquals("This device is not supported.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imeiLuhnCheckGatesTheSaleCheck() {
        val main = mainScreen()
        // Each bad value fails in its own way: the first differs from notForSaleImei only in its
        // last digit, the second has 14 digits, and the third has a letter O among the digits.
        for (bad in listOf("356938035643808", "35693803564380", "356938O35643809")) {
            main.enterImei(bad)
            // idle runs only work that is already posted; since no check is made, tvPrice keeps
            // Available and the bad value serves as the assertion message.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(bad, "Available", main.text(R.id.tvPrice))
        }
        main.enterImei(notForSaleImei)
        // Each valid IMEI starts a new check: first Unavailable with the not-for-sale dialog, then
        // back to Available for saleImei.
        waitUntil("the sale-IMEI check") { main.text(R.id.tvPrice) == "Unavailable" }
        assertEquals("This IMEI is not available for this sale.", shadowOf(dialog()).message.toString())
        main.enterImei(saleImei)
        waitUntil("the sale-IMEI check") { main.text(R.id.tvPrice) == "Available" }
    }

    @Test
    fun pastedImeiIsCheckedOnResume() {
        val main = mainScreen()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The spaces around the pasted IMEI show that the text is trimmed before it lands in
        // tvImei.
        clipboard.setPrimaryClip(ClipData.newPlainText("imei", " $notForSaleImei "))
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        // Moving the looper on 600 ms lets work that the resume posted with a delay run before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(notForSaleImei, main.text(R.id.tvImei))
        waitUntil("the sale-IMEI check") { main.text(R.id.tvPrice) == "Unavailable" }
    }

    @Test
    fun wifiOnlyProductTakesASerial() {
        // For this model the lookup answers with a Wi-Fi-only product, so the IMEI field takes
        // free text under a Serial No. label and the second IMEI field is hidden.
        ShadowBuild.setModel("SM-T510")
        val main = mainScreen()
        assertEquals("Serial No.", main.text(R.id.text5))
        assertEquals(InputType.TYPE_CLASS_TEXT, main.findViewById<EditText>(R.id.tvImei).inputType)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvImei2).visibility)
        main.enterImei("R52N40ABCDE")
        // The wait ends once the latest dialog has been shown and closed again, and the serial
        // then leaves tvPrice Available.
        waitUntil("the sale check of the serial") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
        assertEquals("Available", main.text(R.id.tvPrice))
        // Coming back with the clipboard that the app emptied keeps the serial, which then starts an inspection.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The serial stays in the field through the resume, and after the promotion is chosen it
        // is stored as the app's imei.
        assertEquals("R52N40ABCDE", main.text(R.id.tvImei))
        main.findViewById<EditText>(R.id.testCodeInput).setText("QC1003")
        main.findViewById<Button>(R.id.btnStart).performClick()
        choosePromotion(0)
        assertEquals("R52N40ABCDE", QcheckApplication.instance.imei)
    }

    @Test
    fun scannedQrCodeLandsInTheCodeField() {
        val main = mainScreen()
        main.findViewById<Button>(R.id.btnQR).performClick()
        // The QR button starts the ZXing capture screen for a result, and the result is delivered
        // the way the scanner library returns it: RESULT_OK with the code in Intents.Scan.RESULT.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "QC1002"))
        assertEquals("QC1002", main.text(R.id.testCodeInput))
    }

    @Test
    fun validCodeAndPromotionLeadThroughTheQuestionsIntoTheFirstTest() {
        ShadowBuild.setManufacturer("samsung")
        // With a samsung model, Knox, Battery and IMEI question screens come before the first
        // test.
        ShadowBuild.setModel("SM-G973N")
        val main = mainScreen()
        // The lower-case code is stored in upper case, as the testCode assertion below shows.
        main.startWithCode("qc1001")
        choosePromotion(1)
        for (screen in listOf(KnoxActivity::class.java, BatteryActivity::class.java, ImeiActivity::class.java)) {
            val question = startedBy(main, screen)
            // Each question is answered OK and its result handed back; main starts the next screen
            // only once returnResult delivers that answer.
            question.findViewById<Button>(R.id.btnOk).performClick()
            returnResult(main, question)
        }
        // After the last question, main starts WifiActivity, the first test of the chain, and the
        // app holds the code, the chosen promotion and the IMEI.
        assertEquals(WifiActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals("QC1001", QcheckApplication.instance.testData.testCode)
        assertEquals(2, QcheckApplication.instance.promotion?.id)
        assertEquals(saleImei, QcheckApplication.instance.imei)
    }

    @Test
    fun codeCheckBranches() {
        val main = mainScreen()
        // An empty code only moves focus to the code field; no dialog is shown.
        main.startWithCode("")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.findViewById<EditText>(R.id.testCodeInput).isFocused)
        assertNull(dialog())

        // Focus goes to the IMEI field first, so the move to the code field after QC3001's answer
        // counts as leaving that field.
        main.findViewById<EditText>(R.id.tvImei).requestFocus()
        main.startWithCode("QC3001")
        // The answer moves the focus to the code field; leaving the IMEI field sets off its sale check.
        waitUntil("the used code's answer and the sale check") {
            // The test also waits for loading to clear, so that the sale check set off by the
            // focus move has finished before the assertions run.
            main.findViewById<EditText>(R.id.testCodeInput).isFocused && !main.loading()
        }
        assertNull(dialog())
        // The used code stores no test code and starts no screen.
        assertNull(QcheckApplication.instance.testData.testCode)
        assertNull(shadowOf(main).nextStartedActivity)

        main.startWithCode("QC2001")
        // QC2001 is answered with an Unavailable dialog, and no screen starts.
        waitUntil("the no-promotion answer") { !main.loading() && dialog() != null }
        assertEquals("Unavailable", shadowOf(dialog()).message.toString())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun declinedQuestionMarksTheDeviceUnavailable() {
        val main = mainScreen()
        main.startWithCode("QC1002")
        choosePromotion(0)
        val battery = startedBy(main, BatteryActivity::class.java)
        // Declining the battery question turns tvPrice to Unavailable, and main starts nothing
        // after it.
        battery.findViewById<Button>(R.id.btnNot).performClick()
        returnResult(main, battery)
        assertEquals("Unavailable", main.text(R.id.tvPrice))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun imeiGuideOpensTheDeviceInfoSettings() {
        val main = mainScreen()
        main.findViewById<TextView>(R.id.tvImeiGuide).performClick()
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
