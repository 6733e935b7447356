package q.checkerv.SpeakerMic;

/**
 * Receives SamplingLoop's results, on the sampling thread, once per averaged spectrum.
 */
public interface SampleInputListener {
	void processResults(double dtRMS, double maxAmpFreq, double maxAmpDB);
}
