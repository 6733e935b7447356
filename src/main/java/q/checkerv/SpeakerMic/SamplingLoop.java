/*
 * Runs audio capture on its own thread: it reads 16-bit mono PCM in chunks from the microphone, or
 * makes test samples when the source id is 1000 or more. Each chunk goes into an STFT. Once the
 * STFT holds at least nFFTAverage spectra, the loop takes the peak frequency, the peak level in dB
 * and the RMS, and passes the RMS taken from the spectrum, the peak frequency and the peak dB to
 * the listener. run() owns the AudioRecord from creation to release. finish() ends the loop from
 * another thread.
 */
package q.checkerv.SpeakerMic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

public class SamplingLoop extends Thread {
	private final String TAG = "SamplingLoop";
	private final SampleInputListener mListener;
	private final AnalyzerParameters analyzerParam;
	/**
	 * Volatile because the capture thread polls it in run() while finish() clears it from the
	 * caller's thread; run() sets it true again on entry.
	 */
	private volatile boolean isRunning = true;

    private double[] mdata;
    private double[] spectrumDBcopy;
	private STFT stft;

	double dtRMS = 0.0, dtRMSFromFT = 0.0;
	double maxAmpDB, maxAmpFreq;

	/**
	 * Clock for pacing test data: each chunk moves it forward by that chunk's playback time, so it
	 * holds the time at which the next chunk is due.
	 */
	private double baseTimeMs = SystemClock.uptimeMillis();
	
	SamplingLoop(Context context, AnalyzerParameters param,
			SampleInputListener listener) {
		analyzerParam = param;
		mListener = listener;

		isRunning = false;
	}

	private void SleepWithoutInterrupt(long slpMs) {
        try {
            Thread.sleep(slpMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

    /**
     * Makes test data arrive at real-time speed: it sleeps until the due time. For example, 2048
     * samples at 44100 Hz add 1000*2048/44100 ≈ 46.4 ms.
     */
    private void LimitFrameRate(double addTimeMs) {
        baseTimeMs += addTimeMs;
        double dtMs = baseTimeMs - SystemClock.uptimeMillis();

        long slpMs = (int)dtMs;
        if (slpMs > 0) {
            try {
                Thread.sleep(slpMs);
            } catch (InterruptedException e) {
                Log.i("SamplingLoop", "Sleep interrupted");
            }
        }
        else {
            // slpMs is zero or negative here, so this moves the due time up to the present; a late
            // chunk is not followed by a burst of chunks with no sleep.
            baseTimeMs -= slpMs;
        }
    }

    /**
     * Ids 1000 and 1001 both yield silence, because mdata is zero-filled just before it is used.
     * Id 1002 yields uniform white noise across the full short range, written from index 0. Any
     * other id only logs a warning and leaves the buffer as it was.
     */
    private int readTestData(short[] audioData, int offsetInShorts, int sizeInShorts, int type) {
        if (mdata == null || mdata.length != sizeInShorts) {
            mdata = new double[sizeInShorts];
        }
        Arrays.fill(mdata, 0.0);
        switch (type - 1000) {
            case 0:
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = (short)Math.round(mdata[i]);
                break;
            case 1:
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = (short)Math.round(mdata[i]);
                break;
            case 2:
                //white noise
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[i] = (short)(32767 * (2 * Math.random() - 1));
                }
                break;
            default:
                Log.w(TAG, "readTestData(): No this source id = " + analyzerParam.audioSourceId);
        }

        LimitFrameRate(1000.0 * sizeInShorts / analyzerParam.sampleRate);
        return sizeInShorts;
    }

	@Override
	public void run() {
		
		short audioDataRaw[]; // audio data buffer
		isRunning = true;

        final int minPostTimeMs = 500;
        final int minBufferSize;    // in Bytes
        int bufferSize;

		// Elapsed time is measured right after it is taken, so it is close to zero, and the thread
		// waits about minPostTimeMs (500 ms) before it opens the recorder.
		long slpTime = SystemClock.uptimeMillis();
        slpTime = SystemClock.uptimeMillis() - slpTime;
        if (slpTime < minPostTimeMs) {
			slpTime = minPostTimeMs - slpTime;
			Log.i(TAG, "wait more.." + slpTime + " ms");
			SleepWithoutInterrupt(slpTime);
		}

        minBufferSize = AudioRecord.getMinBufferSize(analyzerParam.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "SamplingLoop::run(): Invalid AudioRecord parameter.\n");
            isRunning = false;
            return;
        }

        // Example: at 44100 Hz with fftLen 4096 and a 3584-byte minimum, readChunkSize = 2048,
        // minBufSamplesForFFT = max(1792, 2048)*2 = 4096, and bufferSize = ceil(44100/4096)*4096 =
        // 11*4096 = 45056 samples. That is about one second of audio; it is passed to AudioRecord
        // as 90112 bytes.
        final int readChunkSize = Math.min(analyzerParam.fftLen / 2, 2048);
        final int minBufferSamples = minBufferSize / 2;
        final int minBufSamplesForFFT = Math.max(minBufferSamples, analyzerParam.fftLen / 2) * 2;
        bufferSize = (int) Math.ceil((double) analyzerParam.sampleRate * 1.0 / minBufSamplesForFFT) * minBufSamplesForFFT;
       	AudioRecord audioRecord;

        try {
            if (analyzerParam.audioSourceId < 1000) {
                audioRecord = new AudioRecord(analyzerParam.audioSourceId, analyzerParam.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2);
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, analyzerParam.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Fail to initialize recorder.");
            isRunning = false;
            return;
        }

        Log.i(TAG, "SamplingLoop::Run(): Starting recorder... " +
                "\n  source          : " + analyzerParam.getAudioSourceName() +
                "\n" + String.format("  sample rate     : %d Hz (request %d Hz)\n", audioRecord.getSampleRate(), analyzerParam.sampleRate) +
                "" + String.format("  min buffer size : %d samples, %d Bytes\n", minBufferSamples, minBufferSize) +
                "" + String.format("  buffer size     : %d samples, %d Bytes\n", bufferSize, bufferSize * 2) +
                "" + String.format("  read chunk size : %d samples, %d Bytes\n", readChunkSize, readChunkSize * 2) +
                "" + String.format("  FFT length      : %d\n", analyzerParam.fftLen) +
                "" + String.format("  nFFTAverage     : %d\n", analyzerParam.nFFTAverage));
        // The device may not give the requested rate, so the real rate is written back into the
        // shared parameters before the STFT is built with it.
        analyzerParam.sampleRate = audioRecord.getSampleRate();

        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e(TAG, "SamplingLoop::run(): Fail to initialize AudioRecord()");
            audioRecord.release();
			isRunning = false;
			return;
		}

        audioDataRaw = new short[readChunkSize];
        stft = new STFT(analyzerParam.fftLen, analyzerParam.sampleRate, analyzerParam.wndFuncName);
        stft.setAWeighting(analyzerParam.isAWeighting);
        // One slot per frequency bin from 0 Hz up to Nyquist, so fftLen/2+1 entries; the array is
        // reused while the FFT length stays the same.
        if (spectrumDBcopy == null || spectrumDBcopy.length != analyzerParam.fftLen/2+1)
            spectrumDBcopy = new double[analyzerParam.fftLen/2+1];

        int nElemRead = 0;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Fail to start recording.");
            isRunning = false;
            return;
        }

        // Each pass reads one chunk: test sources are paced by LimitFrameRate, and the microphone
        // read blocks until samples arrive.
        while(isRunning) {
        	if (analyzerParam.audioSourceId >= 1000 ) {
        		// test data
        		nElemRead = readTestData(audioDataRaw, 0, readChunkSize, analyzerParam.audioSourceId);
        	}
        	else {
        		// real data
		        nElemRead = audioRecord.read(audioDataRaw, 0, readChunkSize);
			}

            stft.feedData(audioDataRaw, nElemRead);

            //frequency domain
            if (stft.nElemSpectrumAmp() >= analyzerParam.nFFTAverage) {
                double[] spectrumDB = stft.getSpectrumAmpDB();
                System.arraycopy(spectrumDB, 0, spectrumDBcopy, 0, spectrumDB.length);

                stft.calculatePeak();
                maxAmpFreq = stft.maxAmpFreq;
                maxAmpDB = stft.maxAmpDB;
                dtRMS = stft.getRMS();
                dtRMSFromFT = stft.getRMSFromFT();

                mListener.processResults(dtRMSFromFT, maxAmpFreq, maxAmpDB);
            }
		}
 
        Log.i(TAG,"SamplingLoop::Run(): Stopping and releasing recorder.");
        audioRecord.stop();
        audioRecord.release();
	}

	/**
	 * Affects only an STFT that already exists; before run() builds it, the setting comes from
	 * analyzerParam.isAWeighting instead.
	 */
	void setAWeighting(boolean isAWeighting) {
		if (stft != null) stft.setAWeighting(isAWeighting);
	}
	
	void finish() {
		isRunning = false;
		interrupt();
	}
}
