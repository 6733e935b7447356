/*
 * Checks Wi-Fi. Each resume calls startTest, which starts the countdown and turns Wi-Fi on if it
 * is off. Every tick then polls whether Wi-Fi is enabled. The first tick that sees Wi-Fi enabled
 * records a pass, and a count of 0 with Wi-Fi still off records a fail. All outcomes write
 * wifiResult and leave through goNext, which isTestStarted keeps to one call per run.
 */
package q.checkerv.Network

import android.content.Context
import android.net.wifi.WifiManager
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

class WifiActivity : TestBaseActivity() {
    private lateinit var wifiManager: WifiManager
    private var isTestStarted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi)
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        //返回按键在多合一中做测试选择用（单项检测时）
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            findViewById<ImageButton>(R.id.btnBack).apply {
                setOnClickListener {
                    goNext()
                }
                visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.btnSkip).setOnClickListener { skip() }
    }

    override fun onResume() {
        super.onResume()
        startTest()
    }

    fun startTest() {
        if (isTestStarted) return
        isTestStarted = true
        // The countdown starts before Wi-Fi is switched on, so switching it on happens while the
        // first ticks run.
        startCount()
        //如果wifi未打开，就强制打开Wi-Fi
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
    }

    override fun tick(count: Int) {
        super.tick(count)
        findViewById<TextView>(R.id.tvCount).apply { text = count.toString() }
        // The test passes on the first tick where Wi-Fi reports enabled, whether or not it is
        // connected. connectionInfo is only logged. If Wi-Fi was already on, the first tick
        // passes.
        if (wifiManager.isWifiEnabled) {
            var connectInfo = wifiManager.connectionInfo
            Log.d(localClassName, "ssid = ${connectInfo.ssid}\t speed = ${connectInfo.linkSpeed}")
            success()
        } else {
            // The test fails only when the count reaches 0 with Wi-Fi still off.
            if (count == 0) {
                fail()
            }
        }
    }

    private fun success() {
        QcheckApplication.instance.testData.wifiResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.instance.testData.wifiResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.instance.testData.wifiResult = TestResult.TEST_SKIP
        goNext()
    }


    override fun goNext() {
        // A call with no run active returns here, so the timer cancel and navigation happen once
        // per run.
        if (!isTestStarted) {
            return
        }
        cancelTimer()
        // Clearing the flag lets a later resume start a new run.
        isTestStarted = false
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
