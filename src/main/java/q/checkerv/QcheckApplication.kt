package q.checkerv

/**
 * Intent extra key. When true, TestBaseActivity sends Back to goNext instead of ignoring it.
 */
const val EXTRA_SINGLE_CHECK = "single check"
