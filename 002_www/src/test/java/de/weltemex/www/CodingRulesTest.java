/*
 * Tests without a GUI for the coding blocks: a Huffman round trip, including a code deeper than 16
 * bits, a transform checked against its inverse, the global estimator with all, some or no
 * coefficients received, and the burst statistics of the Gilbert-Elliot channel.
 */
package de.weltemex.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import Jama.Matrix;

public class CodingRulesTest {

	/**
	 * The histogram is indexed by symbol; decode is passed the bit count from getCodedBits
	 * together with the coded bytes.
	 */
	private static short[] roundTrip(int[] histogramm, short... data) {
		Huffman h = new Huffman(histogramm);
		Vector<Byte> coded = h.code(data);
		Vector<Short> decoded = h.decode(coded, h.getCodedBits());
		short[] back = new short[decoded.size()];
		for (int k = 0; k < back.length; k++)
			back[k] = decoded.get(k);
		return back;
	}

	@Test
	public void huffmanDecodesWhatItCoded() {
		short[] data = { 0, 0, 3, 1, 0, 3, 3, 0, 2, 0, 0 };
		// The counts match the data: six 0s, one 1, one 2 and three 3s.
		assertArrayEquals(data, roundTrip(new int[] { 6, 1, 1, 3 }, data));
		// a one-symbol alphabet
		assertArrayEquals(new short[] { 0, 0, 0 }, roundTrip(new int[] { 3 }, (short) 0, (short) 0, (short) 0));
		// Fibonacci counts give a tree 19 levels deep, whose longest codes need more than 16 bits
		int[] fibonacci = new int[20];
		fibonacci[0] = fibonacci[1] = 1;
		for (int k = 2; k < 20; k++)
			fibonacci[k] = fibonacci[k - 1] + fibonacci[k - 2];
		// Symbols 17 to 19 are the rarest, so they get the longest codes.
		short[] deep = { 0, 19, 1, 2, 0, 18, 1, 17, 0, 0, 1 };
		assertArrayEquals(deep, roundTrip(fibonacci, deep));
	}

	@Test
	public void correlatingTransformInverseUndoesIt() throws Exception {
		CorrelatingTransform cct = new CorrelatingTransform(3, 0.02);
		Matrix product = new Matrix(cct.getTinv()).times(new Matrix(cct.getTransformMatrix()));
		// Tinv · T must equal the 8 × 8 identity within 1e-12 in the infinity norm.
		assertEquals(0, product.minus(Matrix.identity(8, 8)).normInf(), 1e-12);
	}

	@Test
	public void globalOptEstimatorKeepsReceivedCoefficients() {
		// Correlation 0.9^|r − c|, e.g. 0.81 two samples apart.
		double[][] rxx = new double[8][8];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				rxx[r][c] = Math.pow(0.9, Math.abs(r - c));
		DCT dct = new DCT(8);
		Matrix T = new Matrix(dct.getTransformMatrix());
		GlobalOptEstimator estimator = new GlobalOptEstimator(new Matrix(rxx), T, T.transpose());
		double[] x = { 10, 12, 15, 14, 11, 9, 8, 8 }, y = new double[8], xr = new double[8];
		dct.transform(x, y);

		// With every coefficient received, the estimate must equal the original signal.
		estimator.estimate(y, xr, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 });
		assertArrayEquals(x, xr, 1e-9);
		// with lost coefficients the estimate still transforms into the received ones
		int[] pattern = { 1, 0, 1, 1, 0, 1, 1, 1 };
		estimator.estimate(y, xr, pattern);
		double[] yr = new double[8];
		dct.transform(xr, yr);
		for (int k = 0; k < 8; k++)
			if (pattern[k] == 1)
				assertEquals(y[k], yr[k], 1e-9);
		// With nothing received, the estimate must be exactly zero: the tolerance is 0.
		estimator.estimate(y, xr, new int[8]);
		assertArrayEquals(new double[8], xr, 0);
	}

	@Test
	public void gilbertElliotChannelIsBadForTheErrorRateInBursts() {
		GilbertElliotChannel channel = new GilbertElliotChannel(0.1, 3.0, 1L);
		// A state of 0 counts as bad; last starts at 1 so that a run opening in the bad state
		// counts as a burst.
		int bad = 0, bursts = 0, last = 1;
		for (int k = 0; k < 200000; k++) {
			int state = channel.getState();
			bad += 1 - state;
			bursts += state == 0 && last == 1 ? 1 : 0;
			last = state;
		}
		assertEquals(0.1, bad / 200000.0, 0.01);
		// Over 200000 draws, about 10 % are bad, and bad draws divided by bursts gives a mean
		// burst length near 3.
		assertEquals(3.0, (double) bad / bursts, 0.2);
	}
}
