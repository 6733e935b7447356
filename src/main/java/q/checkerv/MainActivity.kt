/*
 * Runs the start screen of a device inspection flow, which collects an IMEI or serial number and a
 * test code and then starts the test. onCreate keeps only one live instance through a counter
 * shared on QcheckApplication, then chains splash and EULA screens through startActivityForResult,
 * and fills the device fields once the product lookup answers. validateCode checks the inputs and
 * asks the server about the code; a valid code leads through a program choice to beforeTest, which
 * chains Knox (Samsung only), battery and IMEI screens via onActivityResult before testStart. A
 * handler reads the clipboard shortly after each resume to pick up a pasted IMEI, and its
 * callbacks are dropped on pause and destroy.
 */
package q.checkerv

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.google.zxing.integration.android.IntentIntegrator

import java.util.Locale

/**
 * Almost all state lives on QcheckApplication.instance (product, imei, testData, promotion), so
 * values set here are read by the screens launched later.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the duplicate-instance check, so onResume's delayed read can use
     * it even on an instance that is finishing.
     */
    lateinit var clipboard: ClipboardManager

    /**
     * Request codes for startActivityForResult; onActivityResult tells the steps apart by these,
     * and any code not listed here goes to the QR scanner parser.
     */
    private val ResultSplash = 1
    private val ResultEULA = 2
    private val ResultBiometric = 11
    private val ResultKNOX = 12
    private val ResultBattery = 13
    private val ResultImei = 14

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * may touch views directly.
     */
    private val mainHandler = Handler()

    /**
     * Balances the increment in onCreate, which also happens for a duplicate that finishes at
     * once, so the counter returns to its earlier value.
     */
    override fun onDestroy() {
        QcheckApplication.instance.mainActivityCount--
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // get a clipboard system service
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // The counter goes up before the check, so a second MainActivity sees a value of 2,
        // finishes without wiring any views, and undoes the increment in onDestroy.
        QcheckApplication.instance.mainActivityCount++
        if (QcheckApplication.instance.mainActivityCount > 1) {
            finish()
            return
        }

        // The splash result drives the rest of startup: OK opens the EULA, and anything else
        // closes this activity.
        startActivityForResult(Intent(this, SplashActivity::class.java), ResultSplash)

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            validateCode()
        }
        findViewById<Button>(R.id.btnReStart).setOnClickListener {
            validateCode()
        }
        findViewById<Button>(R.id.btnResult).setOnClickListener {
            goTestResult()
        }
        findViewById<Button>(R.id.btnQR).setOnClickListener {
            goQRScanner()
        }
        // Opens the system device-info page, where the user can read the IMEI to type or copy it.
        findViewById<TextView>(R.id.tvImeiGuide).setOnClickListener {
            startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        }

        // The check runs only when the field loses focus; valid text is written back trimmed and
        // then checked for sale eligibility, while invalid text is left as typed.
        findViewById<EditText>(R.id.tvImei).setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) {
                val imeiStr = findViewById<EditText>(R.id.tvImei).text.toString().trim()
                if(validateImei(imeiStr)) {
                    findViewById<EditText>(R.id.tvImei).setText(imeiStr)
                    validateSaleImei(imeiStr)
                }
            }
        }

        // get Version
        val version = findViewById<TextView>(R.id.version)
        // Stays empty if the package lookup throws, so the version label is then blank.
        var ver = ""
        try {
            val info: PackageInfo =
                packageManager.getPackageInfo(packageName, 0)
            ver = "Ver " + info.versionName
        } catch (e: Exception) {
        }
        version.text = ver

        // getInfo runs inside the callback because it reads product.wifiOnly, which is only known
        // once the lookup has answered.
        QcheckApplication.instance.getProduct { isAvailable ->
            if(isAvailable) {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.available_device)
            }else {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.unavailable_device)
            }
            getInfo()
        }

        // clear the clipboard
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", ""))
    }

    /**
     * The scan result arrives in onActivityResult through its final else branch, because its
     * request code matches none of the codes declared above.
     */
    private fun goQRScanner() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setBarcodeImageEnabled(true)
        integrator.initiateScan()
    }

    /**
     * The loading dialog is dismissed in the callback for both outcomes; an unavailable device
     * also gets an alert on top of the label change.
     */
    private fun validateSaleImei(imei:String) {
        val loading = LoadingDialog()
        loading.show(fragmentManager, "loading")
        QcheckApplication.instance.checkSaleImei(imei) { isAvailable ->
            loading.dismiss()
            if(isAvailable) {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.available_device)
            }else {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.unavailable_device)
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.unavailable_special_sale_device)
                        .show()
                }
            }
        }
    }

    /**
     * A wifi-only product accepts any string, even an empty one, because the field then holds a
     * serial number; otherwise the value must be 15 characters long and pass the Luhn check.
     */
    private fun validateImei(imei:String):Boolean {
        // check if WIFI Only -> enable other IMEI
        val product = QcheckApplication.instance.product
        if(product?.wifiOnly == true) return true

        if(imei.length != 15) {
            return false
        }
        // Luhn check: double every second digit, then sum all digits
        var result = ""
        // Even positions are kept and odd positions are doubled as text, so a doubled 9 adds "18",
        // which the next loop counts as 1+8. For 490154203237518 the kept digits sum to 30 and the
        // doubled ones to 9+2+8+0+4+5+2=30, giving 60, which is valid.
        for(i in imei.indices) {
            if(i % 2 == 0) {
                result += "${imei[i]}"
            }else {
                result += "${Character.getNumericValue(imei[i]) * 2}"
            }
        }
        var temp = 0
        for(i in result.indices) {
            temp += Character.getNumericValue(result[i])
        }

        return ((temp % 10) == 0)
    }


    /**
     * The checks run in order (product known, IMEI valid, IMEI stored on Android 10+, code
     * non-empty), and each failure returns early with focus on the offending field; only then does
     * the network request start.
     */
    private fun validateCode() {
        if(QcheckApplication.instance.product == null) {
            Toast.makeText(this, R.string.main_not_support_device, Toast.LENGTH_SHORT).show()
            return
        }
        // getInfo makes this field non-focusable on older Android versions when uniqueID is
        // non-empty; in that case the pre-filled value is not re-checked.
        if(findViewById<EditText>(R.id.tvImei).isFocusable) {
            if(!validateImei(findViewById<EditText>(R.id.tvImei).text.toString())) {
                findViewById<EditText>(R.id.tvImei).setText("")
                // Focus is requested through post so that it runs after the current click has been
                // handled.
                findViewById<EditText>(R.id.tvImei).post {
                    findViewById<EditText>(R.id.tvImei).requestFocus()
                }
                return
            }
        }

        // get IMEI
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val imei = findViewById<EditText>(R.id.tvImei).text.toString().trim()
            // A wifi-only product takes a serial number of any length in place of the 15-digit IMEI.
            if(imei.isEmpty() || (imei.length != 15 && QcheckApplication.instance.product?.wifiOnly != true)) {
                findViewById<EditText>(R.id.tvImei).post {
                    findViewById<EditText>(R.id.tvImei).requestFocus()
                }
                return
            }else {
                // Stored on the application object for the later test screens; below Android 10
                // this method stores no IMEI.
                QcheckApplication.instance.imei = imei
            }
            QcheckApplication.instance.imei2 = findViewById<EditText>(R.id.tvImei2).text.toString().trim()
        }

        // get Code
        val code = findViewById<EditText>(R.id.testCodeInput).text.toString().uppercase(Locale.getDefault())
        if(code.isEmpty()) {
            findViewById<EditText>(R.id.testCodeInput).post {
                findViewById<EditText>(R.id.testCodeInput).requestFocus()
            }
            return
        }
        val loading = LoadingDialog()
        loading.show(fragmentManager, "loading")
        // The URL is VALIDATE_CODE followed by the code, a slash and the product's pro_num;
        // product was checked to be non-null at the top.
        QcheckApplication.instance.jsonRequest(
            Request.Method.GET, Constants.VALIDATE_CODE + "$code/" + QcheckApplication.instance.product?.pro_num, null,
            { jsonObject ->
                loading.dismiss()
                try {
                    // Only a count of 0 continues. A non-zero count, or a missing key or field
                    // that throws, returns focus to the code field without any message.
                    val status = jsonObject.getJSONObject("cartInfo").getInt("hardware_inspection_num")
                    val specialInfo = jsonObject.getJSONArray("specialInfo")
                    if (status == 0) {
                        // Test data is reset before the new code is stored, so values from an
                        // earlier run do not carry into this one.
                        QcheckApplication.instance.testData.dataInit()
                        QcheckApplication.instance.testData.testCode = code

                        // Each specialInfo entry becomes a selectable program, and picking one
                        // stores it as the promotion and starts the pre-test chain.
                        if(specialInfo.length() > 0) {
                            val promotionList = arrayListOf<QcheckApplication.PromotionInfo>()
                            for(i in 0 until specialInfo.length()) {
                                val info = specialInfo.getJSONObject(i)
                                val id = info.getInt("special_info_id")
                                val name = info.getString("special_info_name")
                                promotionList.add(QcheckApplication.PromotionInfo(id, name))
                            }

                            runOnUiThread {
                                AlertDialog.Builder(this)
                                    .setTitle(R.string.program)
                                    .setItems(promotionList.map { it.promotionName }.toTypedArray())  { _, which ->
                                        // 선택된 특이 상품코드로 검사 시작
                                        QcheckApplication.instance.promotion = promotionList[which]
                                        beforeTest()
                                    }
                                    .create()
                                    .show()
                            }
                        }else {
                            // A valid code with no programs cannot start a test, so the user is
                            // told that the device is unavailable.
                            runOnUiThread {
                                AlertDialog.Builder(this)
                                    .setMessage(R.string.unavailable_device)
                                    .show()
                            }
                        }
                    }else {
                        findViewById<EditText>(R.id.testCodeInput).post {
                            findViewById<EditText>(R.id.testCodeInput).requestFocus()
                        }
                    }
                } catch (e: Exception) {
                    findViewById<EditText>(R.id.testCodeInput).post {
                        findViewById<EditText>(R.id.testCodeInput).requestFocus()
                    }
                }
            },
            {
                // On a network or server error, the dialog is dismissed and focus goes back to the
                // code field.
                loading.dismiss()
                findViewById<EditText>(R.id.testCodeInput).post {
                    findViewById<EditText>(R.id.testCodeInput).requestFocus()
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()

        // A non-null resultCode means a test has finished, so the start button is swapped for the
        // other bottom layout.
        if(QcheckApplication.instance.testData.resultCode != null) {
            findViewById<LinearLayout>(R.id.anotherBottomLayout).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnStart).visibility = View.GONE
        }

        // Handler 의 postDelayed 메서드를 사용하여 Runnable 객체를 0.5 초 후에 실행
        mainHandler.postDelayed({
            // Android 10 and later return clipboard data only to the app with input focus. The 500
            // ms delay runs only if the activity stays resumed that long, because onPause removes
            // it.
            if(clipboard.hasPrimaryClip()){
                if((clipboard.primaryClip?.itemCount ?: 0) > 0){
                    val item:String = (clipboard.primaryClip?.getItemAt(0)?.text ?: "").toString().trim()
                    // An empty clip (the one onCreate leaves, or one without text) is no pasted IMEI or serial.
                    if(item.isNotEmpty() && validateImei(item)) {
                        findViewById<EditText>(R.id.tvImei).setText(item)
                        validateSaleImei(item)
                    }
                    // The clip text is logged whether or not it was accepted.
                    Log.d("SETTING", "IMEI => " + item)
                }
            }
        }, 500)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Each step of a chain starts the next one on RESULT_OK. In the test chain (Knox, battery,
     * IMEI), any other result stops the chain and marks the device unavailable. A failed splash or
     * EULA closes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == ResultKNOX) {
            if(resultCode == RESULT_OK) {
                startActivityForResult(Intent(this, BatteryActivity::class.java), ResultBattery)
            } else {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.unavailable_device)
            }
        }else if(requestCode == ResultBattery) {
            if(resultCode == RESULT_OK) {
                startActivityForResult(Intent(this, ImeiActivity::class.java), ResultImei)
            } else {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.unavailable_device)
            }
        }else if(requestCode == ResultImei) {
            if(resultCode == RESULT_OK) {
                testStart()
            } else {
                findViewById<TextView>(R.id.tvPrice).text = getString(R.string.unavailable_device)
            }
        }
        else if(requestCode == ResultBiometric) {
            if(resultCode == RESULT_OK) {
                beforeTest()
            }
        }
        else if(requestCode == ResultSplash) {
            if(resultCode == RESULT_OK) {
                startActivityForResult(Intent(this, EULAActivity::class.java), ResultEULA)
            }else {
                finish()
            }
        }
        else if(requestCode == ResultEULA) {
            if(resultCode != RESULT_OK) {
                finish()
            }
        }
        else {
            // The parser returns null for request codes it does not own, and contents is null when
            // the scan was cancelled, so the code field is left unchanged in both cases.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                val contents = result.contents
                if (contents != null) {
                    findViewById<EditText>(R.id.testCodeInput).setText(contents)
                }
            }
        }
    }

    /**
     * Fills the device labels from the application object and pre-fills the IMEI field with
     * uniqueID; the rest of the method adapts that field to the product type and the Android
     * version.
     */
    private fun getInfo() {
        // get Model Name
        findViewById<TextView>(R.id.tvManufacturer).text = QcheckApplication.instance.manufacturer
        findViewById<TextView>(R.id.tvDiskCapa).text = QcheckApplication.instance.storageSize
        findViewById<TextView>(R.id.tvModelName).text = QcheckApplication.instance.model
        findViewById<TextView>(R.id.tvOsVer).text = QcheckApplication.instance.osVer

        findViewById<EditText>(R.id.tvImei).setText(QcheckApplication.instance.uniqueID)

        if((QcheckApplication.instance.product != null) &&
                (QcheckApplication.instance.product!!.wifiOnly)) {
            // The second IMEI row is hidden in both branches, so the hints set on tvImei2 further
            // down apply to a hidden view.
            findViewById<EditText>(R.id.tvImei2).visibility = View.GONE
            findViewById<TextView>(R.id.text6).visibility = View.GONE

            findViewById<TextView>(R.id.text5).setText(R.string.main_serial_no)
            findViewById<EditText>(R.id.tvImei).setHint(R.string.main_serial_no)
            // A serial number can contain letters, so the field switches to plain text input.
            findViewById<EditText>(R.id.tvImei).inputType = InputType.TYPE_CLASS_TEXT
            findViewById<EditText>(R.id.tvImei).setBackgroundResource(R.drawable.gray_border)
        }else {
            findViewById<EditText>(R.id.tvImei2).visibility = View.GONE
            findViewById<TextView>(R.id.text6).visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                findViewById<EditText>(R.id.tvImei).setHint(R.string.main_imei)
                findViewById<EditText>(R.id.tvImei2).setHint(R.string.main_imei2)
                findViewById<EditText>(R.id.tvImei).setBackgroundResource(R.drawable.gray_border)
                findViewById<EditText>(R.id.tvImei2).setBackgroundResource(R.drawable.gray_border)
            } else {
                if(QcheckApplication.instance.uniqueID == "") {
                    findViewById<EditText>(R.id.tvImei).setHint(R.string.main_imei)
                    findViewById<EditText>(R.id.tvImei).setBackgroundResource(R.drawable.gray_border)
                }else {
                    // With a known uniqueID on older Android versions, the field is locked, and
                    // validateCode then skips its IMEI check.
                    findViewById<EditText>(R.id.tvImei).isFocusable = false
                }
                findViewById<EditText>(R.id.tvImei2).isFocusable = false
            }
        }
    }

    /**
     * Called from the program dialog and after a successful biometric result.
     */
    internal fun beforeTest() {
        showQuestions()
    }

    private fun showQuestions() {
        // Only devices whose manufacturer name contains "samsung", in any case, go through the
        // Knox check; every other device starts directly with the battery check. Both paths end at
        // the IMEI screen.
        if(QcheckApplication.instance.manufacturer.contains("samsung", ignoreCase = true)) {
            startActivityForResult(Intent(this, KnoxActivity::class.java), ResultKNOX)
        }else {
            startActivityForResult(Intent(this, BatteryActivity::class.java), ResultBattery)
        }
    }

    private fun testStart() {
        // The application object decides which test screen comes first, based on its own state.
        startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        overridePendingTransition(R.anim.slide_from_right, R.anim.scale_small)
    }

    private fun goTestResult() {
        startActivity(Intent(this, ResultActivity::class.java))
        overridePendingTransition(R.anim.slide_from_right, R.anim.scale_small)
    }
}
