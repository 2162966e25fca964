/*
 * Checks the estimator on a 4 by 4 covariance with entries 0.9 to the power of the index distance,
 * whose KLT supplies the transform and its transpose as the inverse. With every coefficient
 * received the input returns exactly, with one lost the received ones still match, and with none
 * received the result is all zeros.
 */
package de.weltemex.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import Jama.Matrix;

public class GlobalOptEstimatorTest {

	@Test
	public void lostCoefficientsAreEstimatedFromTheReceivedOnes() throws Exception {
		// Entries fall off with distance, so rxx[0][2] is 0.81 and rxx[0][3] is 0.729.
		double[][] rxx = new double[4][4];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				rxx[r][c] = Math.pow(0.9, Math.abs(r - c));
		KLT klt = new KLT(rxx);
		Matrix T = new Matrix(klt.getTransformMatrix());
		GlobalOptEstimator estimator = new GlobalOptEstimator(new Matrix(rxx), T, T.transpose());
		double[] x = { 10, 12, 15, 14 }, y = new double[4], xr = new double[4];
		klt.transform(x, y);

		estimator.estimate(y, xr, new int[] { 1, 1, 1, 1 });
		assertArrayEquals(x, xr, 1e-9);
		int[] pattern = { 1, 0, 1, 1 };
		// Coefficient 1 is lost, so only indexes 0, 2 and 3 are compared after transforming back.
		estimator.estimate(y, xr, pattern);
		double[] yr = new double[4];
		klt.transform(xr, yr);
		for (int k = 0; k < 4; k++)
			if (pattern[k] == 1)
				assertEquals(y[k], yr[k], 1e-9);
		estimator.estimate(y, xr, new int[4]);
		assertArrayEquals(new double[4], xr, 0);
	}
}
