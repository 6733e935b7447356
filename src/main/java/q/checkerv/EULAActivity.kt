/*
 * Shows the agreement screen: agreeing finishes with RESULT_OK, while the cancel button and the
 * back key finish with no result set, which the caller receives as RESULT_CANCELED.
 */
package q.checkerv

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class EULAActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)

        findViewById<Button>(R.id.agreeBtn)
            .setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }

        findViewById<Button>(R.id.cancelBtn)
            .setOnClickListener {
                finish()
            }
    }
}
