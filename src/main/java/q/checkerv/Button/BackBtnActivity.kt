/*
 * Runs a timed check of the back key. Resuming the screen starts a countdown. A back press while
 * it runs records a pass, a count of zero records a fail, and the skip button records a skip. Each
 * outcome writes btnBackResult on the shared application test data and then calls goNext. goNext
 * stops the timer and then either closes the screen in single-check mode or opens the next test.
 */
package q.checkerv.Button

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

class BackBtnActivity : TestBaseActivity() {
    /**
     * Set when the countdown begins and cleared in goNext. It keeps onResume from restarting the
     * test and lets goNext's exit steps run once per test run.
     */
    private var isTestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_btn)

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
    }

    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text = count.toString()

        if (count == 0) fail()
    }

    /**
     * Replaces the default back handling, so the key never closes the screen directly. Before the
     * test starts or after it ends, a press does nothing.
     */
    override fun onBackPressed() {
        if (isTestStarted) success()
    }

    private fun success() {
        QcheckApplication.getInstance().testData.btnBackResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.getInstance().testData.btnBackResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.getInstance().testData.btnBackResult = TestResult.TEST_SKIP
        goNext()
    }

    override fun goNext() {
        if (!isTestStarted) return

        cancelTimer()
        isTestStarted = false

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.getInstance().getNextActivityIntent(this))
        }
    }
}
