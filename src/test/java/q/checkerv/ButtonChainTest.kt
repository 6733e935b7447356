/*
 * Drives the later test screens one at a time under Robolectric, building each from the intent
 * getNextActivityIntent returns for the screen before it. Each screen is then fed the input its
 * test waits for: key events, system broadcasts, camera infos or a fake microphone source. The
 * tests check the result stored in the shared QcheckApplication testData and the next intent the
 * screen started, read from its shadow. Broadcasts and delayed steps run only when the main looper
 * is idled, so the helpers idle it before anything is asserted.
 */
package q.checkerv

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.Camera
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import q.checkerv.Button.BackBtnActivity
import q.checkerv.Button.HomeBtnActivity
import q.checkerv.Button.MenuBtnActivity
import q.checkerv.Button.PwrBtnActivity
import q.checkerv.Button.VolDownActivity
import q.checkerv.Button.VolUpActivity
import q.checkerv.Camera.CameraActivity
import q.checkerv.Camera.CameraPreview
import q.checkerv.EarphoneJack.EarphonJackActivity
import q.checkerv.SpeakerMic.SampleInputListener
import q.checkerv.SpeakerMic.SpkMicActivity
import q.checkerv.SpeakerMic.SpkMicActivity.SoundIdx
import q.checkerv.Touch.MultiTouchActivity
import q.checkerv.Vibrator.VibratorActivity
import q.checkerv.data.TestResult.NOT_TEST
import q.checkerv.data.TestResult.TEST_FAIL
import q.checkerv.data.TestResult.TEST_PASS
import q.checkerv.data.TestResult.TEST_SKIP
import q.checkerv.data.TestResultItem
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.locks.LockSupport

/** The second half of the test chain: the button, vibrator, camera, speaker/mic and earphone screens. */
@RunWith(RobolectricTestRunner::class)
class ButtonChainTest {
    private val app get() = QcheckApplication.instance
    /**
     * The main looper's shadow; idle() runs everything already posted, and idleFor() also advances
     * the clock so delayed posts run.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The screen the app starts after [prev], from the intent the app builds. */
    private fun <T : Activity> after(prev: Activity, cls: Class<T>): ActivityController<T> {
        // This checks the app's own chain order first, so a test fails here if the chain no longer
        // leads from prev's screen to cls.
        val intent = app.getNextActivityIntent(prev)
        assertEquals(cls.name, intent.component?.className)
        // The screen is built with the chain's own intent, so it sees exactly the extras a real
        // run gives it.
        return Robolectric.buildActivity(cls, intent)
    }

    /**
     * Only constructed, never created. It serves as the prev activity passed to
     * getNextActivityIntent.
     */
    private fun <T : Activity> made(cls: Class<T>): T = Robolectric.buildActivity(cls).get()

    private fun assertNext(screen: Activity, cls: Class<*>): Intent {
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each
        // started screen can be checked once. A null makes the class-name assert fail.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return next
    }

    private fun send(intent: Intent) {
        // Receivers run on the main looper, so idling right after sending makes their effect
        // visible to the next assert.
        app.sendBroadcast(intent)
        looper.idle()
    }

    /**
     * The same broadcast HomeWatcher reads, with the "reason" extra it switches on.
     */
    private fun reason(r: String) = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", r)

    private fun key(screen: Activity, code: Int) {
        // Sends both halves of the press, so a screen that reacts on either key down or key up
        // sees it.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Home and recents take the screen to the background; the test goes on once it is back in front. */
    private fun systemKey(c: ActivityController<out Activity>, r: String) {
        // Pausing and stopping first mimics the screen going to the background before the system
        // broadcast arrives.
        c.pause().stop()
        send(reason(r))
        assertNull(shadowOf(c.get()).nextStartedActivity)
        assertNull("the countdown stops while the result waits", (c.get() as TestBaseActivity).timer)
        c.restart().resume()
        // Lets any delayed step posted on the return run before the caller looks for the next
        // screen.
        looper.idleFor(Duration.ofMillis(500))
    }

    private fun camera(prev: Activity): ActivityController<CameraActivity> {
        // Camera 0 faces back and camera 1 faces front; the chain's first camera screen opens id
        // 1, as the front-camera test checks.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        return after(prev, CameraActivity::class.java)
    }

    private fun click(screen: Activity, id: Int) = screen.findViewById<Button>(id).performClick()

    @Test
    fun homeKeyPassesHome() {
        // A constructed MultiTouchActivity is enough as prev for the chain to pick the home
        // screen.
        val c = after(made(MultiTouchActivity::class.java), HomeBtnActivity::class.java).setup()
        systemKey(c, "homekey")
        assertEquals(TEST_PASS, app.testData.btnHomeResult)
        assertNext(c.get(), PwrBtnActivity::class.java)
    }

    @Test
    fun screenOffPassesPowerWhileLocked() {
        val c = after(made(HomeBtnActivity::class.java), PwrBtnActivity::class.java).setup().pause().stop()
        // Marks the keyguard as locked, so the screen-off broadcast arrives the way it does after
        // a real power press.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setinRestrictedInputMode(true)
        send(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(TEST_PASS, app.testData.btnPwrResult)
        assertNext(c.get(), VolUpActivity::class.java)
    }

    @Test
    fun volumeUpKeyPassesVolumeUp() {
        val screen = after(made(PwrBtnActivity::class.java), VolUpActivity::class.java).setup().get()
        key(screen, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(TEST_PASS, app.testData.btnVolUpResult)
        assertNext(screen, VolDownActivity::class.java)
    }

    @Test
    fun volumeDownKeyPassesVolumeDown() {
        val screen = after(made(VolUpActivity::class.java), VolDownActivity::class.java).setup().get()
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(TEST_PASS, app.testData.btnVolDnResult)
        assertNext(screen, BackBtnActivity::class.java)
    }

    @Test
    fun backKeyPassesBack() {
        val screen = after(made(VolDownActivity::class.java), BackBtnActivity::class.java).setup().get()
        key(screen, KeyEvent.KEYCODE_BACK)
        assertEquals(TEST_PASS, app.testData.btnBackResult)
        assertNext(screen, MenuBtnActivity::class.java)
    }

    @Test
    fun recentsKeyPassesMenu() {
        val c = after(made(BackBtnActivity::class.java), MenuBtnActivity::class.java).setup()
        systemKey(c, "recentapps")
        assertEquals(TEST_PASS, app.testData.btnMenuResult)
        assertNext(c.get(), VibratorActivity::class.java)
    }

    @Test
    fun vibratesWhileShownAndFeltPasses() {
        val screen = after(made(MenuBtnActivity::class.java), VibratorActivity::class.java).setup().get()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Vibration starts in onResume, which setup() reaches.
        assertTrue(vibrator.isVibrating)
        click(screen, R.id.btnYes)
        assertEquals(TEST_PASS, app.testData.vibratorResult)
        // Answering cancels the vibration before leaving the screen.
        assertFalse(vibrator.isVibrating)
        assertNext(screen, CameraActivity::class.java)
    }

    @Test
    fun frontCameraPreviewShownAndNormalPasses() {
        // The extra pause and resume check that resuming does not add a second CameraPreview;
        // exactly one must be present.
        val screen = camera(made(VibratorActivity::class.java)).setup().pause().resume().get()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val previews = screen.findViewById<ViewGroup>(R.id.cameraPreview)
        assertTrue(previews.getChildAt(0) is CameraPreview)
        assertEquals(1, (0 until previews.childCount).count { previews.getChildAt(it) is CameraPreview })
        click(screen, R.id.btnNormal)
        assertEquals(TEST_PASS, app.testData.frontCameraResult)
        // After the front camera the chain goes to the camera screen again, for the rear camera.
        assertNext(screen, CameraActivity::class.java)
    }

    @Test
    fun rearCameraPreviewShownAndAbnormalFails() {
        // The first camera screen is only created and serves as prev, so the screen under test is
        // the rear one, opened with id 0.
        val screen = camera(camera(made(VibratorActivity::class.java)).create().get()).setup().get()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertTrue(screen.findViewById<ViewGroup>(R.id.cameraPreview).getChildAt(0) is CameraPreview)
        click(screen, R.id.btnAbnormal)
        assertEquals(TEST_FAIL, app.testData.rearCameraResult)
        // The front screen was never answered, so its result stays at the initial value.
        assertEquals(NOT_TEST, app.testData.frontCameraResult)
        assertNext(screen, SpkMicActivity::class.java)
    }

    @Test
    fun micHearsThePlayingTonesAndTheRestFail() {
        // The asset a player was given is known by its offset in the package, so the mic can play that WAV back.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        // Each WAV asset gets a 1000 ms duration with no preparation delay, so any player given it
        // prepares at once.
        val wavs = app.assets.list("")!!.filter { it.endsWith(".wav") }.associate { name ->
            val afd = app.assets.openFd(name)
            val source = DataSource.toDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
            val bytes = app.assets.open(name).readBytes()
            // Skips the 44-byte canonical WAV header and reads the rest as 16-bit little-endian
            // samples.
            val pcm = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            source to ShortArray(pcm.remaining()).also { pcm.get(it) }
        }
        // Tones the fake mic replaces with silence, so these must fail and all others pass.
        val lost = setOf(SoundIdx.Spk12k, SoundIdx.Ear8k, SoundIdx.Ear12k)
        val prev = camera(camera(made(VibratorActivity::class.java)).create().get()).create().get()
        val c = after(prev, SpkMicActivity::class.java)
        val screen = c.get()
        // Counts, per tone, the reads made while its player was playing.
        val heardFor = IntArray(SoundIdx.values().size)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var pos = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each read sleeps 5 ms, so the sampling thread does not spin while the main
                // looper is being idled.
                LockSupport.parkNanos(5_000_000)
                val idx = screen.currentSoundIdx
                val player = idx?.mediaPlayer?.takeIf { it.isPlaying }
                val wav = if (idx in lost || player == null) null else wavs.getValue(shadowOf(player).dataSource)
                // Loops the WAV from a position that keeps running across reads; a lost tone, or a
                // time with no player playing, gives zeros.
                for (i in 0 until size) data[offset + i] = wav?.get((pos + i) % wav.size) ?: 0
                pos += size
                // Lost tones are counted too, so the wait below also passes for them.
                if (player != null) heardFor[idx.ordinal]++
                return size
            }
        })
        // The source is set before setup, so the sampling thread reads from it from its first
        // read.
        c.setup()
        for (idx in SoundIdx.values()) {
            // Each failed check idles the main looper for 100 ms, which moves the screen on
            // through its timed steps.
            waitUntil("$idx to play") {
                (screen.currentSoundIdx == idx && idx.mediaPlayer?.isPlaying == true)
                    .also { if (!it) looper.idleFor(Duration.ofMillis(100)) }
            }
            // Nine reads hold a whole averaged spectrum of this tone, reported before the ninth.
            waitUntil("the mic to hear $idx") { heardFor[idx.ordinal] >= 9 }
        }
        // Gives the screen time to judge the last tone and start the next screen.
        looper.idleFor(Duration.ofSeconds(2))
        val expected = SoundIdx.values().map { if (it in lost) TEST_FAIL else TEST_PASS }
        assertEquals(expected, app.testData.spkMicResult.toList())
        // The combined result is TEST_PASS even though three of the tones failed.
        assertEquals(TEST_PASS, app.testData.calSpkMicResult())
        assertNext(screen, EarphonJackActivity::class.java)
    }

    @Test
    fun headsetPlugAfterStartPassesAndResultsFollow() {
        val screen = after(made(SpkMicActivity::class.java), EarphonJackActivity::class.java).setup().get()
        val plug = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
        // A plug before Start is ignored, so the result stays NOT_TEST.
        send(plug)
        assertEquals(NOT_TEST, app.testData.earPhoneResult)
        click(screen, R.id.btnStart)
        send(plug)
        assertEquals(TEST_PASS, app.testData.earPhoneResult)
        assertNext(screen, ResultActivity::class.java)
        // Back from the results shows this screen again, and it can still be skipped.
        click(screen, R.id.btnSkip)
        assertEquals(TEST_SKIP, app.testData.earPhoneResult)
        assertNext(screen, ResultActivity::class.java)
    }

    @Test
    fun skipDuringTheStartDelayPlaysNoToneAndRestoresTheVolume() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val screen = Robolectric.buildActivity(SpkMicActivity::class.java).setup().get()
        // Opening the screen raises the music stream to its maximum; this test checks that
        // skipping puts it back to 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(screen, R.id.btnSkip)
        assertNext(screen, EarphonJackActivity::class.java)
        // Idles past the start delay to check that no tone player is created, no second screen
        // starts and the volume is back to 3.
        looper.idleFor(Duration.ofSeconds(3))
        assertNull(SoundIdx.Spk440.mediaPlayer)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun closingAScreenBeforeItsResultStopsItsCountdown() {
        val c = after(made(PwrBtnActivity::class.java), VolUpActivity::class.java).setup()
        // Destroyed before any result is recorded, yet the countdown must be cleared.
        c.pause().stop().destroy()
        assertNull(c.get().timer)
    }

    @Test
    fun spkMicPeakMustBeWithin50HzOfTheTone() {
        // Only created, so the tones and the recorder are not started; the listener is called
        // directly below.
        val screen = Robolectric.buildActivity(SpkMicActivity::class.java).create().get()
        val listener = SpkMicActivity::class.java.getDeclaredField("loopListener")
            .apply { isAccessible = true }.get(screen) as SampleInputListener
        // Each tone is read 49 Hz or 51 Hz away from its frequency: 440 Hz read as 489 Hz is 49 Hz
        // off and passes, while 1000 Hz read as 949 Hz is 51 Hz off and leaves the result
        // untouched.
        for ((idx, peak, want) in listOf(Triple(SoundIdx.Spk440, 489.0, TEST_PASS), Triple(SoundIdx.Spk1k, 949.0, NOT_TEST),
                Triple(SoundIdx.Spk2k, 1951.0, TEST_PASS), Triple(SoundIdx.Spk8k, 8051.0, NOT_TEST))) {
            screen.currentSoundIdx = idx
            listener.processResults(0.0, peak, -10.0)
            assertEquals("$idx read at $peak Hz", want, screen.result[idx.ordinal])
        }
    }

    @Test
    fun homeIgnoresRecentsAndLongPressAndMenuIgnoresHome() {
        val home = after(made(MultiTouchActivity::class.java), HomeBtnActivity::class.java).setup().get()
        // Neither recents nor a long press on home may count for the home screen.
        send(reason("recentapps"))
        send(reason("assist"))
        assertEquals(NOT_TEST, app.testData.btnHomeResult)
        assertNull(shadowOf(home).nextStartedActivity)
        click(home, R.id.btnSkip)
        // Takes the skip's started intent off the queue.
        shadowOf(home).nextStartedActivity
        val menu = after(made(BackBtnActivity::class.java), MenuBtnActivity::class.java).setup().get()
        send(reason("homekey"))
        assertEquals(NOT_TEST, app.testData.btnMenuResult)
        assertNull(shadowOf(menu).nextStartedActivity)
        // The menu screen is left with no result, so its countdown is stopped here.
        menu.cancelTimer()
    }

    @Test
    fun timeoutFailsPowerAndALaterScreenOffChangesNothing() {
        val screen = after(made(HomeBtnActivity::class.java), PwrBtnActivity::class.java).setup().get()
        // A tick with 0 left acts as the timeout and records TEST_FAIL.
        screen.tick(0)
        assertEquals(TEST_FAIL, app.testData.btnPwrResult)
        assertNext(screen, VolUpActivity::class.java)
        // A screen-off after the timeout must not overwrite the recorded failure.
        send(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(TEST_FAIL, app.testData.btnPwrResult)
    }

    @Test
    fun skipRecordsSkipAndGoesOn() {
        val screen = after(made(VolUpActivity::class.java), VolDownActivity::class.java).setup().get()
        click(screen, R.id.btnSkip)
        assertEquals(TEST_SKIP, app.testData.btnVolDnResult)
        assertNext(screen, BackBtnActivity::class.java)
    }

    @Test
    fun singleCheckCameraFinishesInsteadOfGoingOn() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Only camera 0 exists here. REAR_CAMERA's intent opens the screen as a single check, so
        // answering finishes it instead of starting the next screen.
        val screen = Robolectric.buildActivity(CameraActivity::class.java, TestResultItem.REAR_CAMERA.getIntent(app)).setup().get()
        click(screen, R.id.btnNormal)
        assertEquals(TEST_PASS, app.testData.rearCameraResult)
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
