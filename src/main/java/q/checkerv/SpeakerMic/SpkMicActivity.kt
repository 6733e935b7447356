/*
 * Runs a speaker and earpiece check that plays ten tone files in turn while a SamplingLoop reports
 * the loudest frequency it hears. onResume calls testStart, and testInit then raises the music
 * volume, clears the results and starts the sampler; one second later nextStep plays the current
 * tone. When playback completes, checkCurrentSoundResult settles that tone's result, colours its
 * button, advances currentSoundIdx and schedules the next step after 500 ms. Meanwhile
 * loopListener marks the current tone as passed once the peak is close enough. The result array,
 * currentSoundIdx and isTestStarted are shared by these steps, and goNext tears everything down.
 */
package q.checkerv.SpeakerMic

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class SpkMicActivity : TestBaseActivity() {

    /**
     * Kept in SoundIdx ordinal order, so btns[idx.ordinal] is the button for that tone.
     */
    lateinit var btns: Array<Button>

    private var isTestStarted: Boolean = false

    private var prevVol: Int = 0
    /**
     * The tone now being tested; null after Ear12k, which makes nextStep end the test.
     */
    var currentSoundIdx: SoundIdx? = null

    /**
     * One entry per SoundIdx constant, indexed by ordinal.
     */
    val result = arrayOf(TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST,
            TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST, TestResult.NOT_TEST)


    private var samplingThread: SamplingLoop? = null

    enum class SoundIdx {
        Spk440, Spk1k, Spk2k, Spk8k, Spk12k, Ear440, Ear1k, Ear2k, Ear8k, Ear12k;


        /**
         * Enum constants are single shared objects, so this player outlives any one activity until
         * goNext releases it.
         */
        var mediaPlayer: MediaPlayer? = null

        /**
         * Runs through the five speaker tones and then the five earpiece tones; null marks the end
         * of the sequence.
         */
        fun next(): SoundIdx? {
            return when (this) {
                Spk440 -> Spk1k
                Spk1k -> Spk2k
                Spk2k -> Spk8k
                Spk8k -> Spk12k
                Spk12k -> Ear440
                Ear440 -> Ear1k
                Ear1k -> Ear2k
                Ear2k -> Ear8k
                Ear8k -> Ear12k;
                Ear12k -> null
            }
        }

        /**
         * Looked up by ordinal, so Ear1k (ordinal 6) gives 1000.0, the same as Spk1k.
         */
        val hzValue: Double
            get() = doubleArrayOf(440.0, 1000.0, 2000.0, 8000.0, 12000.0,
                    440.0, 1000.0, 2000.0, 8000.0, 12000.0)[ordinal]

        private val assetFileDescriptor: AssetFileDescriptor
            get() = QcheckApplication.getInstance().assets.openFd(fileName())

        private fun fileName(): String {
            return arrayOf("440Hz.wav", "1kHz.wav", "2kHz.wav", "8kHz.wav", "12kHz.wav", "440Hz.wav", "1kHz.wav", "2kHz.wav", "8kHz.wav", "12kHz.wav")[ordinal]
        }

        /**
         * Any previous player for this constant is stopped and released before a new one is built.
         */
        fun playSound() {
            if (mediaPlayer != null) {
                with(mediaPlayer) {
                    this!!.stop()
                    release()
                }

                mediaPlayer = null
            }

            var mediaplayer: MediaPlayer = MediaPlayer()
            var afd = assetFileDescriptor
            mediaplayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)

            // Enum comparison uses ordinal, so the Ear constants (ordinals 5 to 9) use the
            // voice-call stream and the Spk constants use the music stream.
            if (this.compareTo(Ear440) >= 0) {
                mediaplayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
            } else {
                mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            // prepare blocks until the player is ready, so start can follow at once.
            mediaplayer.prepare()
            mediaplayer.start()

            afd.close()

            mediaPlayer = mediaplayer
        }
    }

    private val handler = Handler()

    /**
     * At 48000 Hz with a 1024-point FFT, each bin spans 46.875 Hz, close to the 50 Hz tolerance
     * used in loopListener.
     */
    private val analyzerParameters: AnalyzerParameters = AnalyzerParameters().apply {
        sampleRate = 48000
        fftLen = 1024
        nFFTAverage = 2
        isAWeighting = true
        wndFuncName = "Hanning"
        spectrogramDuration = 6.0
    }

    private val loopListener: SampleInputListener = object : SampleInputListener {
        // Only ever upgrades a result to pass; for a 1000 Hz tone, a peak at 1031.25 Hz gives a
        // gap of 31.25 and passes.
        override fun processResults(dtRms: Double, maxAmpFreq: Double, maxAmpDb: Double) {
            currentSoundIdx?.let {
                var gap = Math.abs(it.hzValue - maxAmpFreq)
                Log.d("spk/mic", "idx = ${it.hzValue}\tgap = ${gap}")

                if (gap < 50) {
                    result[it.ordinal] = TestResult.TEST_PASS
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spk_mic)

        btns = arrayOf<Button>(
                findViewById(R.id.spk440),
                findViewById(R.id.spk1k),
                findViewById(R.id.spk2k),
                findViewById(R.id.spk8k),
                findViewById(R.id.spk12k),
                findViewById(R.id.ear440),
                findViewById(R.id.ear1k),
                findViewById(R.id.ear2k),
                findViewById(R.id.ear8k),
                findViewById(R.id.ear12k))

        // 단독 검사일때 화면구성
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            findViewById<ImageButton>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    goNext()
                }
            })
            findViewById<ImageButton>(R.id.btnBack).visibility = View.VISIBLE
        }

        // 수동검사
        findViewById<Button>(R.id.btnSkip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                skip()
            }

        })

    }

    override fun onResume() {
        super.onResume()

        testStart()
    }

    /**
     * isTestStarted stays true until goNext, so a later onResume does not restart a run in
     * progress.
     */
    fun testStart() {
        // 중복실행 방지
        if (isTestStarted) {
            return
        }

        isTestStarted = true

        testInit()


       // Waits one second before the first tone plays.
       handler.postDelayed(object : Runnable {
            override fun run() {
                nextStep()
            }

        }, 1000)

    }

    private val checkCurrentSoundResult = Runnable {
        checkCurrentSoundResult()
    }

    /**
     * Runs when a tone finishes playing; a tone with no pass reported by then becomes TEST_FAIL.
     */
    private fun checkCurrentSoundResult() {
        currentSoundIdx?.let {
            if (result[it.ordinal] != TestResult.TEST_PASS) {
                result[it.ordinal] = TestResult.TEST_FAIL
            }

            runOnUiThread(object : Runnable {
                override fun run() {
                    // Uses the captured tone rather than currentSoundIdx, which has already moved
                    // on by the time this runs.
                    var btn = btns[it.ordinal]


                    when (result[it.ordinal]) {
                        TestResult.TEST_PASS -> btn.setBackgroundResource(R.mipmap.square_check)

                        TestResult.TEST_FAIL -> btn.setBackgroundResource(R.mipmap.square_err)

                        else -> btn.setBackgroundResource(R.mipmap.square_normal)
                    }
                }

            })

            currentSoundIdx = it.next()
        }

        // After goNext clears the flag, no further step is scheduled.
        if (isTestStarted) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    nextStep()
                }

            }, 500)
        }
    }

    /**
     * Plays the current tone, then hooks its completion so that checkCurrentSoundResult drives the
     * next step.
     */
    private fun nextStep() {

        if (currentSoundIdx == null) {
            testEnd()
        } else {
            currentSoundIdx!!.playSound()


            currentSoundIdx!!.let {
                it.mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                    override fun onCompletion(mp: MediaPlayer?) {
                        checkCurrentSoundResult()
                    }


                })
            }
        }
    }


    private fun testInit() {
        val audio: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Saved so that goNext can put the music volume back.
        prevVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND)
        currentSoundIdx = SoundIdx.Spk440

        // Clears the results and the button colours so a repeated run starts fresh.
        result.fill(TestResult.NOT_TEST)

        btns.map { it.setBackgroundResource(R.mipmap.square_normal) }

        // A new sampler is made for each run and is stopped in goNext.
        samplingThread = SamplingLoop(this, analyzerParameters, loopListener)
        samplingThread?.start()
    }

    private fun testEnd() {
        // Publishes the per-tone results before leaving.
        QcheckApplication.getInstance().testData.spkMicResult = result

        goNext()
    }

    private fun skip() {
        handler.removeCallbacks(checkCurrentSoundResult)
        // The manual skip records every tone as passed.
        result.fill(TestResult.TEST_PASS)
        QcheckApplication.getInstance().testData.spkMicResult = result
        goNext()
    }

    override fun goNext() {

        isTestStarted = false
        // Steps still waiting to play a tone or to end the test are dropped.
        handler.removeCallbacksAndMessages(null)

        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Restores the music volume saved in testInit, however the test is left.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVol, AudioManager.FLAG_PLAY_SOUND)

        // Only the player of the current tone can still be playing here.
        currentSoundIdx?.let {
            var player = it.mediaPlayer

            if (player != null && player.isPlaying) {
                player.stop()
            }

        }
        // Each tone's player is released; playSound makes a new one on the next run.
        SoundIdx.values().forEach {
            it.mediaPlayer?.release()
            it.mediaPlayer = null
        }

        // Stops the sampler so processResults no longer changes the results.
        samplingThread?.finish()

        // A single check closes this screen, while a full run moves on to the next test activity.
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.getInstance().getNextActivityIntent(this))
        }
    }


}
