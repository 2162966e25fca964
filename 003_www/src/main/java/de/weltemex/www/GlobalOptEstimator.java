package de.weltemex.www;

import Jama.Matrix;

/**
 * This class represents the global-optimum estimator.
 *
 */
public class GlobalOptEstimator {
	
	// protected attributes
	protected Matrix Rxx; /// correlation matrix of x
	protected Matrix Ryy; /// correlation matrix of y
	protected Matrix T;    /// transform matrix
	protected Matrix Tinv;    /// inverse transform matrix
	protected int N;       /// number of elements (= Rxx.getRowDimension() etc.)

	/**
	 * Constructor.
	 * @param Rxx_ Input data correlation matrix.
	 * @param T_ Transform matrix.
	 * @param Tinv_ Inverse transform matrix.
	 */
	public GlobalOptEstimator(Matrix Rxx_, Matrix T_, Matrix Tinv_) {
		Rxx = Rxx_;
		T = T_;
		Tinv = Tinv_;
		N = Rxx.getRowDimension();
		// Ryy = T*Rxx*T' is the correlation of y = T*x. It is computed once here, so later changes
		// to T or Rxx are not reflected.
		Ryy = (T.times(Rxx)).times(T.transpose());	
	}
	
	
	/**
	 * Transmit estimation of x via received y
	 * @param y Incoming signal, which is already distorted by the receiver.
	 * @param xr Estimated source data, possible errors due to transmission errors.
	 * @param errorpattern Pattern of received values. 0 means incoming value hasn't been received.
	 */
	public final void estimate(double[] y, double[] xr, int[] errorpattern) {
		// check error pattern
		int count = 0;
		// Entries are summed as the received count, so each should be 0 or 1; the selection below
		// only tests for != 0.
		for (int k = 0; k < N; ++k) {
			count += errorpattern[k];
		}
		if (count <= 0) {
			// no incoming data: zero output and return
			for (int k = 0; k < N; ++k) xr[k] = 0;
			return;
		}
		// For partial reception, x is estimated linearly from the received values only. For
		// example, with N=4 and pattern {1,0,1,1}: count=3, Ryy_red is 3x3, T_red is 3x4 and TE is
		// 4x3.
		if (count != N) {
			// only some incoming data
			Matrix Ryy_red = new Matrix(count, count);
			Matrix T_red = new Matrix(count, N);
			// reduce lines from T and Ryy
			for (int k = 0, kk = 0; kk < N; ++kk) {
				if (errorpattern[kk] != 0) {
					// reduce
					// line k is in use
					// reduce columns here
					for (int l = 0, ll = 0; ll < N; ++ll) {
						// T_red keeps all N columns of each received row, while Ryy_red is reduced
						// in both rows and columns.
						T_red.set(k, ll, T.get(kk, ll));
						if (errorpattern[ll] != 0) {
							Ryy_red.set(k, l++, Ryy.get(kk, ll));
						}
					}
					k++;
				}
			}
			// Calculate transform matrix
			Matrix Rxy = T_red.times(Rxx);
			// Ryy_red must be invertible, and it is rebuilt and inverted on every call.
			Matrix Ryy_inv = Ryy_red.inverse();
			Matrix TE = (Ryy_inv.times(Rxy)).transpose();
			for (int k = 0; k < N; ++k) {
				double tmp = 0.0;
				for (int l = 0, ll = 0; ll < N; ++ll) {
					if (errorpattern[ll] != 0) {
						// l counts only received positions, matching the column order of TE.
						tmp += TE.get(k, l++) * y[ll];
					}
				}
				xr[k] = tmp;
			}

		}
		else {
			// all data available: use simple inverse transform
			inv_transform(y, xr);
		}
	}
	
	
	/**
	 * Invers transform method.
	 * @param y_ Incoming signal, which is already distorted by the receiver.
	 * @param xr_ Estimated source data, possible errors due to transmission errors.
	 */
	private final void inv_transform(double[] y_, double[] xr_) {
		for (int k = 0; k < N; ++k) {
			double tmp = 0.0;
			for (int l = 0; l < N; ++l) {
				tmp += Tinv.get(k, l) * y_[l];
			}
			xr_[k] = tmp;
		}
    }

}
