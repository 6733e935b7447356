package q.checkerv.SpeakerMic;

import android.media.MediaRecorder;

/**
 * Settings for SamplingLoop and its STFT. Callers set the public fields before starting the loop;
 * SamplingLoop writes back the sample rate the recorder actually granted.
 */
public class AnalyzerParameters {
	public int sampleRate = 16000;
	public int fftLen = 2048;
	public int nFFTAverage = 2;
	public boolean isAWeighting = false;
	public String wndFuncName = "Hanning";
	public double spectrogramDuration = 4.0;
	/**
	 * A MediaRecorder.AudioSource id. Ids 1000 and 1001 are silent test sources and 1002 is white
	 * noise (see SamplingLoop.readTestData).
	 */
	public int audioSourceId = MediaRecorder.AudioSource.VOICE_RECOGNITION;

	public String getAudioSourceName() {
		switch (audioSourceId) {
			case MediaRecorder.AudioSource.DEFAULT:             return "DEFAULT";
			case MediaRecorder.AudioSource.MIC:                 return "MIC";
			case MediaRecorder.AudioSource.VOICE_UPLINK:        return "VOICE_UPLINK";
			case MediaRecorder.AudioSource.VOICE_DOWNLINK:      return "VOICE_DOWNLINK";
			case MediaRecorder.AudioSource.VOICE_CALL:          return "VOICE_CALL";
			case MediaRecorder.AudioSource.CAMCORDER:           return "CAMCORDER";
			case MediaRecorder.AudioSource.VOICE_RECOGNITION:   return "VOICE_RECOGNITION";
			case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VOICE_COMMUNICATION";
			case MediaRecorder.AudioSource.UNPROCESSED:         return "UNPROCESSED";
			case 1000: case 1001:                               return "test: silence";
			case 1002:                                          return "test: white noise";
			default:                                            return "unknown source " + audioSourceId;
		}
	}
}
