/*
 * Shows a two-button question screen; its buttons finish it with RESULT_OK or RESULT_CANCELED for
 * a caller that started it for a result, and onResume only calls the base class.
 */
package q.checkerv

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class ImeiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imei)

        findViewById<Button>(R.id.btnNot).setOnClickListener {
            cancel()
        }

        findViewById<Button>(R.id.btnOk).setOnClickListener {
            ok()
        }
    }

    override fun onResume() {
        super.onResume()
    }
    private fun ok() {
        setResult(Activity.RESULT_OK)
        finish()
    }
    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Empty, so back is ignored and the screen can only end through a button, which always sets a
     * result first.
     */
    override fun onBackPressed() {
    }
}
