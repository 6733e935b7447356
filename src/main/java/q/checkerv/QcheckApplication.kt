/*
 * Keeps app-wide state for the check screens: a static instance set in onCreate, device facts read
 * from Build, StatFs and TelephonyManager, the product and promotion for this device, and one
 * TestData. Server calls go through jsonRequest, which queues Volley JSON requests with a Basic
 * Authorization header. Until getProduct fills product, uniqueID takes the IMEI path.
 * getNextActivityIntent derives the order of the test screens from a fixed class list.
 */
package q.checkerv

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.Base64
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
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
import q.checkerv.Touch.MultiTouchActivity
import q.checkerv.Touch.TouchActivity
import q.checkerv.Vibrator.VibratorActivity
import q.checkerv.data.TestData

/**
 * Intent extra key: when true, TestBaseActivity.onBackPressed lets back call goNext instead of
 * doing nothing.
 */
const val EXTRA_SINGLE_CHECK = "single check"

/**
 * Holds the device facts, the chosen product and promotion, the one TestData of the app and the server calls.
 */
class QcheckApplication : Application() {
    companion object {
        /**
         * Renames the property getter on the JVM so it does not clash with getInstance() below;
         * both return the object set in onCreate, and reading it earlier throws.
         */
        @get:JvmName("instanceOf")
        lateinit var instance: QcheckApplication
            private set

        fun getInstance() = instance
    }

    data class PromotionInfo(val id: Int, val promotionName: String)
    data class Product(val pro_num: Int, val wifiOnly: Boolean)

    /**
     * These three are read from Build on each access, not stored.
     */
    val manufacturer: String get() = Build.MANUFACTURER
    val model: String get() = Build.MODEL
    val osVer: String get() = Build.VERSION.RELEASE

    /**
     * Total internal storage rounded up to the next power of two in GB, as sold, e.g. "64GB".
     */
    val storageSize: String
        get() {
            val total = StatFs(Environment.getDataDirectory().path).totalBytes
            var gb = 1L
            // Doubles decimal gigabytes until they cover the total: for 120,000,000,000 bytes gb
            // goes 1, 2, 4 … 64, 128, giving "128GB"; exactly 64,000,000,000 bytes stays at 64.
            while (gb * 1_000_000_000L < total) gb *= 2
            return "${gb}GB"
        }

    /**
     * The IMEI, or the serial for a wifi-only product, where the OS lets the app read it; else "".
     */
    val uniqueID: String
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = try {
            // product is null until getProduct succeeds, so the IMEI path is taken until then; a
            // missing permission lands in the catch and yields an empty string.
            if (product?.wifiOnly == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
            } else {
                // From O on, imei and getSerial replace the older deviceId and SERIAL; a null IMEI
                // also becomes an empty string.
                val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else tm.deviceId) ?: ""
            }
        } catch (e: SecurityException) {
            ""
        }

    var imei = ""
    var imei2 = ""
    var mainActivityCount = 0
    var promotion: PromotionInfo? = null
    var product: Product? = null
    /**
     * Created in onCreate, so every screen reads and writes the same TestData for the whole run.
     */
    lateinit var testData: TestData

    /**
     * The Volley queue is made on the first request, not when the application is created.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        testData = TestData()
    }

    /**
     * Volley runs the request off the main thread and delivers onResponse or onError on the main
     * thread, so the callbacks can touch views.
     */
    fun jsonRequest(method: Int, url: String, body: JSONObject?,
                    onResponse: (JSONObject) -> Unit, onError: (VolleyError) -> Unit) {
        requestQueue.add(object : JsonObjectRequest(method, url, body, { onResponse(it) }, { onError(it) }) {
            // Every request carries HTTP Basic credentials built from Constants.AUTH,
            // Base64-encoded without line breaks.
            override fun getHeaders(): Map<String, String> = mapOf("Authorization" to
                    "Basic " + Base64.encodeToString(Constants.AUTH.toByteArray(), Base64.NO_WRAP))
        })
    }

    /**
     * Looks the model up on the server; the device is available when the server knows its product.
     */
    fun getProduct(callback: (Boolean) -> Unit) {
        jsonRequest(Request.Method.GET, Constants.PRODUCT + model, null, {
            // Reads pro_num and wifi_only from the reply; any Volley error clears product and
            // reports false, so a product from an earlier lookup does not outlive a failed one.
            product = Product(it.getInt("pro_num"), it.getBoolean("wifi_only"))
            callback(true)
        }, {
            product = null
            callback(false)
        })
    }

    fun checkSaleImei(imei: String, callback: (Boolean) -> Unit) {
        // Reports the server's available flag; any request failure counts as not available.
        jsonRequest(Request.Method.GET, Constants.CHECK_SALE_IMEI + imei, null,
            { callback(it.getBoolean("available")) }, { callback(false) })
    }

    /**
     * The test after the screen that context is, in the order of TestResultItem; MainActivity gets the first
     * test, the last test gets ResultActivity. The camera runs twice, front then rear.
     */
    fun getNextActivityIntent(context: Context): Intent {
        val chain: List<Class<*>> = listOf(WifiActivity::class.java, BTActivity::class.java, LocationActivity::class.java,
            SensorActivity::class.java, ProximityActivity::class.java, LightSensorActivity::class.java,
            TouchActivity::class.java, MultiTouchActivity::class.java, HomeBtnActivity::class.java,
            PwrBtnActivity::class.java, VolUpActivity::class.java, VolDownActivity::class.java,
            BackBtnActivity::class.java, MenuBtnActivity::class.java, VibratorActivity::class.java,
            CameraActivity::class.java, CameraActivity::class.java, SpkMicActivity::class.java,
            EarphonJackActivity::class.java)
        // indexOf returns the first match, so both camera passes give 15 here; screens not in the
        // list, such as MainActivity, give -1 and go to WifiActivity at 0.
        var index = chain.indexOf(context.javaClass)
        // The rear pass moves to the second camera entry, 16, so its next step is SpkMicActivity
        // at 17; a front pass goes from 15 to 16, the camera again.
        if (context is CameraActivity && context.cameraType == CameraActivity.REAR_CAMERA) index++
        val next = chain.getOrNull(index + 1) ?: return Intent(context, ResultActivity::class.java)
        return Intent(context, next).apply {
            // Camera steps need the type extra: coming from VibratorActivity gives FRONT_CAMERA,
            // coming from the front camera pass gives REAR_CAMERA.
            if (next == CameraActivity::class.java) {
                putExtra(CameraActivity.CAMERA_TYPE,
                    if (context is CameraActivity) CameraActivity.REAR_CAMERA else CameraActivity.FRONT_CAMERA)
            }
        }
    }
}
