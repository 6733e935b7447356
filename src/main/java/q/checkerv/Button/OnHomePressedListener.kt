package q.checkerv.Button

/**
 * Receives the keys HomeWatcher reports.
 */
interface OnHomePressedListener {
    fun onHomePressed()
    fun onHomeLongPressed()
    fun onRecentPressed()
}
