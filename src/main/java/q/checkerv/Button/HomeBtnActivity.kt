/*
 * Runs a timed check of the home key. Resuming the screen starts the countdown and picks a
 * detector from the application's manufacturer and model strings. The detector is either a
 * HomeWatcher listener or, for some models from the second manufacturer checked, a small overlay
 * view added to the window manager that reacts to system-dialog close reasons. A home press
 * records a pass in btnHomeResult, a count of zero records a fail, and the skip button records a
 * skip. All three go through goNext, which waits for the activity to be in front, removes
 * whichever detector was installed, and then finishes or moves to the next test.
 */
package q.checkerv.Button

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class HomeBtnActivity: TestBaseActivity() {
    /**
     * startTest sets only one of mHomeWatcher and mLGView per test run, and goNext releases
     * whichever is non-null.
     */
    private var mHomeWatcher: HomeWatcher? = null
    private var mLGView: View? = null
    private var isTestStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_btn)

        // In single-check mode the screen shows a back button that leaves through goNext, which
        // then finishes the screen instead of advancing.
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

        val manufacturer = QcheckApplication.getInstance().manufacturer

        // LG devices other than the listed models are detected through a system overlay view
        if (manufacturer.contains("Samsung") || manufacturer.contains("삼성")) {
            SamStarKey()
        } else if (manufacturer.contains("LG") || manufacturer.contains("엘지")) {
            val model = QcheckApplication.getInstance().model

            if (model.contains("LG-F200") ||
                model.contains("LG-F100") ||
                model.contains("LG-F500") ||
                model.contains("LG-F300") ||
                model.contains("LG-F600") ||
                model.contains("LG-F460") ||
                model.contains("LGF70") ||
                model.contains("LGF180")
            ) {
                SamStarKey()
            } else {
                LGKey()
            }
        } else {
            SamStarKey()
        }
    }

    private fun SamStarKey() {
        mHomeWatcher = HomeWatcher(this)
        mHomeWatcher?.setOnHomePressedListener(object : OnHomePressedListener {
            override fun onHomePressed() {
                success()
            }
            override fun onHomeLongPressed() {}
            override fun onRecentPressed() {}
        })
        mHomeWatcher?.startWatch()
    }

    private fun LGKey() {
        // An anonymous layout whose onCloseSystemDialogs override receives the reason string sent
        // when system dialogs are dismissed. Only the homekey reason counts as a pass;
        // globalactions is only logged.
        mLGView = object : LinearLayout(this) {
            @SuppressLint("MissingSuperCall")
            override fun onCloseSystemDialogs(reason: String) {
                if ("globalactions" == reason) {
                    Log.i("LgKey", "-----------Long press on power button------------")
                } else if (reason == "homekey") {
                    success()
                }
            }
        }

        mLGView!!.isFocusable = true
        val wm: WindowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // From API 26 (O) on, overlays must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_SYSTEM_ALERT.
        val windowLayoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // A 100 by 100 pixel translucent window pinned to the left edge. FLAG_NOT_TOUCH_MODAL lets
        // touches outside it reach the windows below.
        val lp = WindowManager.LayoutParams(
            100, 100, windowLayoutType,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )

        lp.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

        wm.addView(mLGView, lp)

        mLGView!!.isFocusableInTouchMode = true
        mLGView!!.requestFocus()
    }

    override fun tick(count: Int) {
        super.tick(count)

        findViewById<TextView>(R.id.tvCount).text = count.toString()

        if (count == 0) fail()
    }

    private fun success() {
        QcheckApplication.getInstance().testData.btnHomeResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.getInstance().testData.btnHomeResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.getInstance().testData.btnHomeResult = TestResult.TEST_SKIP
        goNext()
    }

    override fun goNext() {
        if (!isTestStarted) return
        // The countdown stops first, so that it cannot overwrite the result while navigation waits.
        cancelTimer()
        // When the home press has sent the activity to the background, goNext reposts itself every
        // 500 ms until the activity is resumed. Meanwhile onResume stops at startTest's guard
        // because isTestStarted is still true, so no second detector or countdown starts.
        if (!isActivityForeground) {
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    goNext()
                }
            }, 500)
            return
        }

        if (mLGView != null) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(mLGView)
        }

        if (mHomeWatcher != null) {
            mHomeWatcher?.stopWatch()
            mHomeWatcher = null
        }

        isTestStarted = false

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.getInstance().getNextActivityIntent(this))
        }
    }
}
