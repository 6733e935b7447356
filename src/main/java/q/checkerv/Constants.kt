/*
 * Holds the server endpoints: each API path is BASEURL plus a suffix, and callers append a model
 * name or IMEI to the paths ending in a slash.
 */
package q.checkerv

object Constants {
    const val BASEURL = "https://api.example/"
    const val VERSION_URL = "https://s3.ap-northeast-2.amazonaws.com/downloads.example/vn/rcheck-android-version.txt"
    /**
     * Sent Base64-encoded as HTTP Basic credentials on every request made through
     * QcheckApplication.jsonRequest.
     */
    const val AUTH = "AUTH_USER_PLACEHOLDER:AUTH_PASSWORD_PLACEHOLDER"
    const val PRODUCT = BASEURL + "api/product/android/"
    const val VALIDATE_CODE = BASEURL + "api/cart/exist/"
    const val CHECK_PRICE = BASEURL + "api/atm/hardwareinspection/"
    const val SEND_RESULT = BASEURL + "api/atm/hardwareinspection"
    const val CHECK_SALE_IMEI = BASEURL + "api/imei_check/"
    const val UPDATE_URL =  BASEURL +"static/qcheckdown.html"
}
