package q.checkerv.Button

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Reports home, home long press and recents while watching, from the "reason" extra of the
 * system's ACTION_CLOSE_SYSTEM_DIALOGS broadcast.
 */
class HomeWatcher(private val context: Context) {
    private var listener: OnHomePressedListener? = null
    private var receiver: BroadcastReceiver? = null

    fun setOnHomePressedListener(listener: OnHomePressedListener) {
        this.listener = listener
    }

    fun startWatch() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The reasons the framework's window policy sends; a long press on home sends "assist".
                when (intent.getStringExtra("reason")) {
                    "homekey" -> listener?.onHomePressed()
                    "recentapps" -> listener?.onRecentPressed()
                    "assist" -> listener?.onHomeLongPressed()
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // From API 33 a receiver registered at run time must say whether others may send to it;
        // this broadcast comes from the system, so it has to be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(r, filter)
        }
        receiver = r
    }

    fun stopWatch() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
