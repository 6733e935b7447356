/*
 * Runs the headset jack check. After Start is pressed, the first ACTION_HEADSET_PLUG broadcast
 * records a pass, whether it reports a plug or an unplug, and a count of 0 records a fail. A
 * receiver registered in onCreate feeds onReceive, and isTestStarted gates it so broadcasts
 * outside a run are dropped. Every outcome writes earPhoneResult on the shared test data and then
 * goes through goNext. goNext stops the timer, resets the run state, and either finishes in
 * single-check mode or opens the next test screen.
 */
package q.checkerv.EarphoneJack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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

class EarphonJackActivity : TestBaseActivity() {


    private var isTestStarted = false
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering in onCreate delivers the
            // current jack state at once. This guard keeps that first delivery from passing the
            // test before Start is pressed.
            if (!isTestStarted) return
            val action = intent.action ?: return
            if (action == Intent.ACTION_HEADSET_PLUG) {
                // A state of 0 means unplugged and 1 means plugged, and either change counts as a
                // working jack. A missing extra (-1) or any other value is ignored.
                when (intent.getIntExtra("state", -1)) {
                    0 -> success()
                    1 -> success()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earphon_jack)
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
        findViewById<Button>(R.id.btnStart).setOnClickListener {
            startTest()
            // Start stays disabled for the whole run and is enabled again in goNext.
            it.isEnabled = false
        }
        registerReceiver(broadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver registered in onCreate lives as long as the screen, so Start works again on a
        // return to it; isTestStarted keeps it quiet between runs.
        unregisterReceiver(broadcastReceiver)
    }

    fun startTest() {
        if (isTestStarted) return
        isTestStarted = true
        startCount()
    }

    override fun tick(count: Int) {
        super.tick(count)
        findViewById<TextView>(R.id.tvCount).apply { text = count.toString() }
        // Reaching 0 with no plug event counted ends the run as a fail.
        if (count == 0) {
            fail()
        }
    }

    private fun success() {
        QcheckApplication.instance.testData.earPhoneResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.instance.testData.earPhoneResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.instance.testData.earPhoneResult = TestResult.TEST_SKIP
        goNext()
    }

    private fun notAvailable() {
        QcheckApplication.instance.testData.earPhoneResult = TestResult.NOT_AVAILABLE
        goNext()
    }


    override fun goNext() {
        cancelTimer()
        isTestStarted = false
        // Start must work again in the all-in-one flow, because this screen is not finished there
        // and can be returned to.
        findViewById<Button>(R.id.btnStart).isEnabled = true
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
