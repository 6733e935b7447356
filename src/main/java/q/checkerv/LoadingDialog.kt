/*
 * Builds a dialog that holds only the inflated loading layout, with no title or buttons, and asks
 * it not to be cancelable.
 */
package q.checkerv

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

class LoadingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setView(activity.layoutInflater.inflate(R.layout.loadinglayout, null, false))
            .setCancelable(false)
            .create()
    }

}
