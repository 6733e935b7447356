/*
 * Serves as the base for the test screens: it tracks whether the screen is in the foreground, runs
 * an optional ten-second countdown whose ticks subclasses handle by overriding tick, and gives
 * every screen change custom slide and scale animations. Back does nothing unless the screen was
 * opened as a single check, in which case it calls goNext, which is empty here for subclasses to
 * fill.
 */
package q.checkerv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

open class TestBaseActivity : AppCompatActivity() {
    var timer: Timer? = null
    var isActivityForeground = true

    var timerCount = 10
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onResume() {
        super.onResume()
        isActivityForeground = true
    }

    override fun onPause() {
        super.onPause()
        isActivityForeground = false

    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that closes before its countdown ends stops the timer thread with it.
        cancelTimer()
    }

    // Counts down once a second while the activity is in the foreground and reports each tick on the UI thread
    fun startCount() {
        // Example: the first tick comes one second after the call with 9, and the tenth second
        // brings 0, where the default tick cancels the timer.
        timerCount = 10
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // Paused seconds are not counted, but tick is still called with the unchanged
                // value; the flag is written on the UI thread and read on the timer thread.
                if (isActivityForeground)
                    timerCount--
                runOnUiThread {
                    tick(timerCount)
                }
            }
        }, 1000, 1000)
    }

    /**
     * Subclasses that override this must call super or cancel the timer themselves at 0, or the
     * timer keeps running and the count goes negative.
     */
    open fun tick(count:Int) {
        if (count == 0) {
            cancelTimer()
        }
    }
    fun cancelTimer() {
        timer?.cancel()
        timer = null
    }
    override fun onBackPressed() {
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            goNext()
        }
    }
    open fun goNext() {

    }

    /**
     * Every screen started from a test screen slides in from the right.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.scale_small)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.scale_bigger, R.anim.slide_to_right)
    }
}
