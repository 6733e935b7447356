package q.checkerv

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import com.gun0912.tedpermission.TedPermissionActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helpers that join the screens as Android does: server answers arrive on the main looper, a started
 * screen is built from the intent its caller sent, and a finished screen's result goes back to its caller.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Builds and shows the screen that [from] started last, checking that it is a [cls]. */
fun <T : Activity> startedBy(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent?.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Hands the result that [child] finished with to [parent], which started it for result. */
fun returnResult(parent: Activity, child: Activity) {
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)

/**
 * Starts the manifest's launcher screen as Android does and answers the splash as a person does: the
 * permission request with [grant] (all granted by default), then leaves the splash's delay pass.
 * Returns the main screen and the splash.
 */
fun launchToSplashEnd(grant: Boolean = true): Pair<MainActivity, SplashActivity> {
    val app = RuntimeEnvironment.getApplication()
    val main = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    val splash = startedBy(main, SplashActivity::class.java)
    val ask = startedBy(splash, TedPermissionActivity::class.java)
    shadowOf(ask).nextStartedActivity // the system's permission screen, answered here
    if (grant) shadowOf(app).grantPermissions(*PERMISSIONS)
    val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    ask.onRequestPermissionsResult(shadowOf(ask).lastRequestedPermission.requestCode, PERMISSIONS,
        IntArray(PERMISSIONS.size) { answer })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return main to splash
}

/** Launches the app as a person does, Agree tapped on the EULA, and returns the main screen. */
fun launchApp(): MainActivity {
    val (main, splash) = launchToSplashEnd()
    returnResult(main, splash)
    val eula = startedBy(main, EULAActivity::class.java)
    eula.findViewById<Button>(R.id.agreeBtn).performClick()
    returnResult(main, eula)
    return main
}
