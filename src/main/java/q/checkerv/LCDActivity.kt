/*
 * Runs the display check: the screen goes immersive full screen, and the background steps through
 * the colors array, starting at white, on each tap of the layoutclick button. Each step goes
 * through setColor, which also moves the info button, labelled with the device ID and test code,
 * to a new vertical position. Only on black does the result button show, and tapping it finishes
 * back to the previous screen with a slide animation.
 */
package q.checkerv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.util.Random

class LCDActivity : AppCompatActivity() {
    /**
     * BLACK is the last color, and only there does the result button appear.
     */
    val colors = arrayOf(Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lcd)


        // Immersive full screen so the whole panel shows the test color
        val decorView: View = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions

        // Local counter captured and changed by the click listener below; it stays between 0 and
        // 4.
        var idx = 0
        setColor(idx)

        // Both values come from the shared application state, joined by a line break.
        findViewById<Button>(R.id.info).text = QcheckApplication.instance.uniqueID + "\n" + QcheckApplication.instance.testData.testCode
        findViewById<Button>(R.id.layoutclick).setOnClickListener {
            // Wraps after the last color, cycling white, red, green, blue, black.
            idx++
            if (idx == colors.size) {
                idx = 0
            }
            setColor(idx)
        }

        findViewById<Button>(R.id.btnGotoResult).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnGotoResult).setOnClickListener {
            // The transition override comes right after finish so the closing uses the scale and
            // slide animations.
            finish()
            overridePendingTransition(R.anim.scale_bigger, R.anim.slide_to_right)
        }
    }

    override fun onResume() {
        super.onResume()
        val layoutParams: WindowManager.LayoutParams = window.attributes
        // Sets this window to 70% of full brightness on every resume, whatever the system setting
        // is.
        layoutParams.screenBrightness = 0.7f
        window.attributes = layoutParams
    }
    private fun back() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.scale_bigger, R.anim.slide_to_right)
    }

    // The result button only shows on the last color; the info text moves to a random height otherwise
    private fun setColor(idx:Int) {
        // Both callers are already on the UI thread, so the block runs at once.
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.lcdLayout).setBackgroundColor(colors[idx])
            findViewById<Button>(R.id.btnGotoResult).visibility = if (idx==colors.lastIndex) View.VISIBLE else View.INVISIBLE
            // Clones the layout's current constraints, changes only the info button's vertical
            // bias and applies them back, leaving the other constraints as they were.
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.lcdLayout))
            // Example: nextInt(80) returning 37 gives a bias of 0.37, placing the info button 37%
            // down the free space; values range from 0.00 to 0.79, while black fixes it at 0.1.
            val percent = if (idx == colors.lastIndex) 0.1f else Random().nextInt(80)/100.0f
            constraintSet.setVerticalBias(R.id.info, percent)
            constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.lcdLayout))
        }
    }

    override fun onBackPressed() {
    }
}
