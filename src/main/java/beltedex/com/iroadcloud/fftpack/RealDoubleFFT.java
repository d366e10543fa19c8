package beltedex.com.iroadcloud.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward real FFT of n points, in place, unnormalised, in FFTPACK's order:
 * [Re0, Re1, Im1, Re2, Im2, ..., Re(n/2)] for even n.
 */
public class RealDoubleFFT {

	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double[] x) {
		// JTransforms leaves [Re0, Re(n/2), Re1, Im1, ...]: move Re(n/2) to the end
		fft.realForward(x);
		double last = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = last;
	}
}
