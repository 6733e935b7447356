/*
 * Gates app start on permissions: on M and later the first resume asks through TedPermission for
 * camera, location, audio and phone-state permissions, then, unless the manufacturer and model
 * match the listed exceptions, for the overlay permission through system settings. Every path ends
 * in goMainActivity, which finishes with RESULT_OK after one second, or in selfFinish, which
 * finishes with RESULT_CANCELED after three. Below M it goes straight to goMainActivity. It only
 * sets a result and finishes; it starts no other screen itself.
 */
package q.checkerv

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission

class SplashActivity : AppCompatActivity() {
    private var isChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first resume only: returning from the permission screen or the overlay
        // setting goes on through their answers. Below M there are no runtime permissions or
        // overlay setting to check.
        if (isChecked) return
        isChecked = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission()
        } else {
            goMainActivity()
        }
    }

    /**
     * Goes on at once when the overlay is already allowed; otherwise opens this app's overlay
     * settings page and waits for onActivityResult with request code 55.
     */
    fun checkOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                goMainActivity()
            } else {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName))
                startActivityForResult(intent, 55)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code from settings is ignored; canDrawOverlays is checked again, and a
        // refusal ends in selfFinish.
        if (requestCode == 55 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                goMainActivity()
            } else {
                selfFinish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Called by TedPermission once the user has answered; any denied permission leads to
     * selfFinish, and a full grant goes on to the device check below.
     */
    var permissionListener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            val man = QcheckApplication.instance.manufacturer
            // Older LG models skip the overlay permission check
            if (man.contains("LG") || man.contains("엘지")) {
                val model = QcheckApplication.instance.model
                // The listed model codes skip the overlay check; contains also matches model
                // strings that carry extra suffixes.
                if (model.contains("LG-F200")
                    || model.contains("LG-F100")
                    || model.contains("LG-F500")
                    || model.contains("LG-F300")
                    || model.contains("LG-F600")
                    || model.contains("LG-F460")
                    || model.contains("LGF70")
                    || model.contains("LGF180")) {
                    goMainActivity()
                } else {
                    checkOverlay()
                }
            } else {
                goMainActivity()
            }
        }
        override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
            selfFinish()
        }
    }

     /**
      * Asks for all five permissions in one request and gives TedPermission the message to show
      * when any is refused.
      */
     fun checkPermission() {
        TedPermission.with(this)
            .setPermissionListener(permissionListener)
            .setDeniedMessage("퍼미션을 거부하시면 앱을 정상적으로 이용하지 못합니다.")
            .setPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE)
            .check()
    }

    /**
     * Handler() binds to the calling thread's looper, here the main thread, so finish runs there a
     * second later.
     */
    fun goMainActivity() {
        Handler().postDelayed(Runnable {
            setResult(RESULT_OK)
            finish()
        }, 1000)
    }

    /**
     * Waits three seconds before finishing with RESULT_CANCELED.
     */
    fun selfFinish() {
        Handler().postDelayed(Runnable {
            setResult(RESULT_CANCELED)
            finish()
        }, 3000)
    }
}
