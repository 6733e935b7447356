/*
 * Runs the volume-down button check. onResume starts a countdown, and the first outcome ends the
 * run: a volume-down press, the timer reaching zero, or the skip button stores pass, fail or skip
 * in the shared test data and calls goNext. The isTestStarted flag gates both the start and the
 * end of a run. With EXTRA_SINGLE_CHECK the screen shows a back button and finishes instead of
 * opening the next test.
 */
package q.checkerv.Button

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class VolDownActivity: TestBaseActivity() {
    private val btnBack by lazy { findViewById<ImageButton>(R.id.btnBack) }
    private val btnSkip by lazy { findViewById<Button>(R.id.btnSkip) }
    private val tvCount by lazy { findViewById<TextView>(R.id.tvCount) }
    /**
     * True from startTest until goNext; both check it, so a run starts once and ends once.
     */
    private var isTestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vol_down)

        // The back button appears only in single-check mode, and it calls goNext directly, so
        // leaving that way stores no result.
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            btnBack.setOnClickListener { goNext() }
            btnBack.visibility = View.VISIBLE
        }


        btnSkip.setOnClickListener { skip() }

    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume. The guard in startTest keeps an ongoing run from restarting
        // its countdown, while a resume after goNext starts a fresh one.
        startTest()
    }

    fun startTest() {
        if(isTestStarted) return

        isTestStarted = true
        startCount()
    }

    /**
     * The count from TestBaseActivity is shown as text, and a count of 0 records a failure.
     */
    override fun tick(count: Int) {
        super.tick(count)

        tvCount.text = "$count"
        if(count == 0) {
            fail()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode) {
            // Returning true consumes the press as the test input instead of passing it to super;
            // every other key falls through.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                success()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun success() {
        QcheckApplication.instance.testData.btnVolDnResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.instance.testData.btnVolDnResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.instance.testData.btnVolDnResult = TestResult.TEST_SKIP
        goNext()
    }



    override fun goNext() {
        // Only the first caller navigates. For example, once the timer reaches 0 and goNext clears
        // the flag, a later key press or skip no longer navigates.
        if(!isTestStarted) return

        cancelTimer()
        isTestStarted = false

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
