package q.checkerv.data

import q.checkerv.QcheckApplication
import q.checkerv.R

enum class TestResult {
    NOT_TEST, TEST_PASS, TEST_FAIL, TEST_SKIP, NOT_AVAILABLE;

    /**
     * Each value has its own text, since TestResultItem.canRetest tells NOT_AVAILABLE apart by it.
     */
    fun toResultViewString(): String {
        return QcheckApplication.instance.getString(when (this) {
            NOT_TEST -> R.string.result_not_test
            TEST_PASS -> R.string.result_pass
            TEST_FAIL -> R.string.result_fail
            TEST_SKIP -> R.string.result_skip
            NOT_AVAILABLE -> R.string.result_not_available
        })
    }

    /**
     * The value sent to the server for this result.
     */
    fun serverValue(): String {
        return when (this) {
            NOT_TEST -> "0"
            TEST_PASS -> "1"
            TEST_FAIL -> "2"
            TEST_SKIP -> "3"
            NOT_AVAILABLE -> "4"
        }
    }
}
