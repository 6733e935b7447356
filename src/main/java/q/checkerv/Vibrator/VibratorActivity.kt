package q.checkerv.Vibrator

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

/**
 * Vibrates while shown; the person answers whether the vibration was felt.
 */
class VibratorActivity : TestBaseActivity() {
    private lateinit var vibrator: Vibrator
    private var isTestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vibrator)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            findViewById<ImageButton>(R.id.btnBack).apply {
                setOnClickListener { goNext() }
                visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.btnYes).setOnClickListener { result(TestResult.TEST_PASS) }
        findViewById<Button>(R.id.btnNo).setOnClickListener { result(TestResult.TEST_FAIL) }
        findViewById<Button>(R.id.btnSkip).setOnClickListener { result(TestResult.TEST_SKIP) }
    }

    override fun onResume() {
        super.onResume()
        isTestStarted = true
        // onPause stops the vibration, so it starts again on every return: 0.5 s on, 0.5 s off,
        // repeated from index 0 until cancelled.
        @Suppress("DEPRECATION")
        vibrator.vibrate(longArrayOf(0, 500, 500), 0)
    }

    override fun onPause() {
        super.onPause()
        vibrator.cancel()
    }

    private fun result(result: TestResult) {
        if (!isTestStarted) return
        QcheckApplication.instance.testData.vibratorResult = result
        goNext()
    }

    override fun goNext() {
        // Keeps a second tap from recording another result or starting the next test twice.
        if (!isTestStarted) return
        isTestStarted = false
        vibrator.cancel()
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
