/*
 * Checks the app's start from the launcher through the splash to the EULA, and how each answer on
 * those screens ends. Each test builds the screens with launchToSplashEnd or launchApp. It then
 * hands each finished screen's result to the main screen with returnResult, because that is how
 * the main screen receives the splash's and the EULA's answers. The LG case sets Build values and
 * the overlay setting before launching, so they already hold while the splash runs.
 */
package q.checkerv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The launcher, splash with its permissions and the LG overlay branch, then the EULA. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun agreeingLeavesTheMainScreenUp() {
        // launchApp has already handed both the splash's and the EULA's results to main, so a main
        // screen that is not finishing means Agree kept it open.
        val main = launchApp()
        assertFalse(main.isFinishing)
    }

    @Test
    fun cancellingTheEulaClosesTheApp() {
        val (main, splash) = launchToSplashEnd()
        returnResult(main, splash)
        val eula = startedBy(main, EULAActivity::class.java)
        eula.findViewById<Button>(R.id.cancelBtn).performClick()
        // Cancel's answer reaches main only through returnResult; after that, main is expected to
        // finish itself.
        returnResult(main, eula)
        assertTrue(main.isFinishing)
    }

    @Test
    fun refusedPermissionShowsTheMessageAndClosesTheApp() {
        // With grant false, nothing is granted in the shadow app and every entry of the answer
        // array is PERMISSION_DENIED.
        val (main, splash) = launchToSplashEnd(grant = false)
        // The toast text is compared exactly, so any change to that string in the app breaks this
        // test.
        assertEquals("퍼미션을 거부하시면 앱을 정상적으로 이용하지 못합니다.", ShadowToast.getTextOfLatestToast())
        // The splash reports the refusal as RESULT_CANCELED, and main finishes once that result is
        // handed to it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).resultCode)
        returnResult(main, splash)
        assertTrue(main.isFinishing)
    }

    @Test
    fun newerLgModelsMustAllowTheOverlayFirst() {
        // Permissions are granted by launchToSplashEnd, so the denied overlay is the only thing
        // left to hold the splash.
        ShadowBuild.setManufacturer("LG Electronics")
        ShadowBuild.setModel("LM-G900N")
        ShadowSettings.setCanDrawOverlays(false)
        val (main, splash) = launchToSplashEnd()
        // nextStartedActivity takes the start off the shadow's queue, so the assertion at 134 sees
        // only starts made after this one.
        val overlay = shadowOf(splash).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertFalse(splash.isFinishing)
        // Leaving for the setting and coming back asks nothing again.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(splash); callActivityOnResume(splash) }
        assertNull(shadowOf(splash).nextStartedActivity)

        // The setting is allowed before the result arrives, and the result itself is CANCELED, so
        // the splash is expected to go on by the setting and not by the result code.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(splash).receiveResult(overlay, Activity.RESULT_CANCELED, Intent())
        // Two seconds of looper time let anything the splash posted with a delay run before its
        // result code is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)
        returnResult(main, splash)
        // With RESULT_OK handed back, main's next start is the EULA, as after a plain launch.
        assertEquals(EULAActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
