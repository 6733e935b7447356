package q.checkerv.Touch

import android.content.Intent
import android.os.Bundle
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

/**
 * Chain step for the touch test: runs ScrTouchActivity and records its "TestResult" extra.
 */
class TouchActivity : TestBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity still waits for the result of the child started the first time.
        if (savedInstanceState == null) startActivityForResult(Intent(this, ScrTouchActivity::class.java), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No data (the child closed without setting a result) counts as a failure.
        QcheckApplication.instance.testData.touchResult =
            if (data?.getBooleanExtra("TestResult", false) == true) TestResult.TEST_PASS else TestResult.TEST_FAIL
        goNext()
    }

    override fun goNext() {
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
