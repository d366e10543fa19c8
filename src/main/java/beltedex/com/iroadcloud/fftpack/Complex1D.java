/*
 * Holds two public double arrays, x and y, both null until a caller assigns them.
 */
package beltedex.com.iroadcloud.fftpack;

public class Complex1D {

	public double[] x;

	public double[] y;

	public Complex1D() {
	}

}
