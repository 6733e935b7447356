package q.checkerv.SpeakerMic;

import org.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;

/**
 * Short-time Fourier transform of 16-bit audio. Every fftLen fed samples (no overlap) make one
 * windowed spectrum whose power is added to an average. getSpectrumAmpDB() returns that average in
 * dB, one value per bin from 0 Hz to Nyquist (fftLen/2+1 values, fftLen even), and starts a new
 * average. 0 dB is a full-scale sine.
 */
public class STFT {
	private final int fftLen, sampleRate;
	private final DoubleFFT_1D fft;
	private final double[] wnd, buf;
	private final double[] spectrumPow, spectrumAmpDB, aWeightDB;
	private final double normPow;   // squared bin magnitude to squared sine amplitude
	private final double normRMS;   // sum of squared sine amplitudes to mean square (Parseval)
	private int bufPos = 0, nAnalysed = 0, nSq = 0;
	private double sumSq = 0;
	private boolean isAWeighting = false;

	public double maxAmpFreq = Double.NaN, maxAmpDB = Double.NaN;

	public STFT(int fftLen, int sampleRate, String wndFuncName) {
		this.fftLen = fftLen;
		this.sampleRate = sampleRate;
		fft = new DoubleFFT_1D(fftLen);
		buf = new double[fftLen];
		wnd = new double[fftLen];
		double sumW = 0, sumW2 = 0;
		for (int i = 0; i < fftLen; i++) {
			double c = Math.cos(2 * Math.PI * i / fftLen);
			// Unknown names get a rectangular window.
			wnd[i] = "Hanning".equals(wndFuncName) ? 0.5 - 0.5 * c
					: "Hamming".equals(wndFuncName) ? 0.54 - 0.46 * c : 1.0;
			sumW += wnd[i];
			sumW2 += wnd[i] * wnd[i];
		}
		normPow = 4 / (sumW * sumW);
		normRMS = sumW * sumW / (2.0 * fftLen * sumW2);

		spectrumPow = new double[fftLen / 2 + 1];
		spectrumAmpDB = new double[fftLen / 2 + 1];
		aWeightDB = new double[fftLen / 2 + 1];
		for (int k = 0; k < aWeightDB.length; k++) {
			// IEC 61672 A-weighting; -Infinity at 0 Hz.
			double f2 = Math.pow((double) k * sampleRate / fftLen, 2);
			double ra = 12194.0 * 12194.0 * f2 * f2 / ((f2 + 20.6 * 20.6)
					* Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0 * 12194.0));
			aWeightDB[k] = 20 * Math.log10(ra) + 2.0;
		}
	}

	public void setAWeighting(boolean isAWeighting) {
		this.isAWeighting = isAWeighting;
	}

	public void feedData(short[] ds, int dsLen) {
		for (int i = 0; i < dsLen; i++) {
			double s = ds[i] / 32768.0;
			sumSq += s * s;
			nSq++;
			buf[bufPos++] = s;
			if (bufPos == fftLen) {
				for (int j = 0; j < fftLen; j++) buf[j] *= wnd[j];
				// Result layout: buf[0] = Re[0], buf[1] = Re[fftLen/2], buf[2k], buf[2k+1] = Re[k], Im[k].
				fft.realForward(buf);
				spectrumPow[0] += buf[0] * buf[0];
				spectrumPow[fftLen / 2] += buf[1] * buf[1];
				for (int k = 1; k < fftLen / 2; k++)
					spectrumPow[k] += buf[2 * k] * buf[2 * k] + buf[2 * k + 1] * buf[2 * k + 1];
				nAnalysed++;
				bufPos = 0;
			}
		}
	}

	/** Spectra gathered since the last getSpectrumAmpDB(). */
	public int nElemSpectrumAmp() {
		return nAnalysed;
	}

	public double[] getSpectrumAmpDB() {
		if (nAnalysed > 0) {
			for (int k = 0; k < spectrumAmpDB.length; k++)
				spectrumAmpDB[k] = 10 * Math.log10(spectrumPow[k] * normPow / nAnalysed)
						+ (isAWeighting ? aWeightDB[k] : 0);
			Arrays.fill(spectrumPow, 0);
			nAnalysed = 0;
		}
		return spectrumAmpDB;
	}

	/** Loudest bin of the last getSpectrumAmpDB() result, DC left out, refined by a parabola. */
	public void calculatePeak() {
		int m = 1;
		for (int k = 2; k < spectrumAmpDB.length; k++)
			if (spectrumAmpDB[k] > spectrumAmpDB[m]) m = k;
		double d = 0, b = spectrumAmpDB[m];
		maxAmpDB = b;
		if (m > 1 && m < spectrumAmpDB.length - 1) {
			double a = spectrumAmpDB[m - 1], c = spectrumAmpDB[m + 1];
			if (!Double.isInfinite(a) && !Double.isInfinite(c)) {
				d = 0.5 * (a - c) / (a - 2 * b + c);
				maxAmpDB = b - 0.25 * (a - c) * d;
			}
		}
		maxAmpFreq = (m + d) * sampleRate / fftLen;
	}

	/** RMS of the samples fed since the last call. */
	public double getRMS() {
		double rms = nSq > 0 ? Math.sqrt(sumSq / nSq) : 0;
		sumSq = 0;
		nSq = 0;
		return rms;
	}

	/** RMS from the last averaged spectrum (A-weighted when that is on). */
	public double getRMSFromFT() {
		double s = 0;
		for (int k = 0; k < spectrumAmpDB.length; k++)
			s += Math.pow(10, spectrumAmpDB[k] / 10) * (k == 0 || k == fftLen / 2 ? 0.5 : 1);
		return Math.sqrt(s * normRMS);
	}
}
