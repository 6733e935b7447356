/*
 * Runs a timed check of the power key by watching screen state. Resuming starts a countdown and
 * registers screenReceiver for screen-off and screen-on broadcasts. Either broadcast records a
 * pass in btnPwrResult, a count of zero records a fail, and the skip button records a skip. Window
 * flags let the screen come back on over the lock screen. goNext unregisters the receiver and
 * finishes or opens the next test, deferring while the activity is hidden.
 */
package q.checkerv.Button

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class PwrBtnActivity: TestBaseActivity() {
    private var isTestStarted = false
    private var isSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the activity wake the display and show above a non-secure keyguard when
        // the screen turns back on, so the user returns to this test after pressing power.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        setContentView(R.layout.activity_pwr_btn)

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            findViewById<ImageButton>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    goNext()
                }
            })

            findViewById<ImageButton>(R.id.btnBack).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btnSkip).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                skip()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        startTest()
    }

    fun startTest() {
        if (isTestStarted) return
        isTestStarted = true
        startCount()

        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        // The isTestStarted guard pairs this with exactly one unregisterReceiver, in goNext or onDestroy.
        registerReceiver(screenReceiver, screenFilter)
    }

    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text = count.toString()

        if (count == 0) fail()
    }

    private fun success() {
        QcheckApplication.getInstance().testData.btnPwrResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.getInstance().testData.btnPwrResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.getInstance().testData.btnPwrResult = TestResult.TEST_SKIP
        goNext()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen closed before any result still holds its receiver.
        if (isTestStarted) unregisterReceiver(screenReceiver)
    }

    override fun goNext() {
        if (!isTestStarted) return
        // The countdown stops first, so that it cannot overwrite the result while navigation waits.
        cancelTimer()

        // Wait until the activity is back in front, unless the lock screen is showing
        val keyguardManager: KeyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // inKeyguardRestrictedInputMode is true while the keyguard is up. With the screen locked,
        // goNext therefore proceeds at once instead of polling every 500 ms.
        if (!isActivityForeground && !keyguardManager.inKeyguardRestrictedInputMode()) {
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    goNext()
                }
            }, 500)
            return
        }

        // goNext reaches this point once per run, because isTestStarted is cleared just after;
        // onDestroy then skips its own unregister.
        unregisterReceiver(screenReceiver)

        isTestStarted = false

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.getInstance().getNextActivityIntent(this))
        }
    }

    /**
     * Screen-off and screen-on both count as a power-key press, so the test passes whether the key
     * turns the display off or back on.
     */
    val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    success()
                }
                Intent.ACTION_SCREEN_ON -> {
                    if (isSuccess) return
                    success()
                }
            }
        }
    }
}
