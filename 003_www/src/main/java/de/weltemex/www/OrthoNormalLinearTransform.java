package de.weltemex.www;

/**
 * This class represents a orthonormal linear transform, which is
 * defined by its transform matrix.
 * The forward transform is like y = T*x where y is the resulting double
 * vector and T the transform matrix.
 * The inverse transform is like xr = T.transpose() * y where xr is the
 * resulting double vector and T.transpose the transposed transform matrix.
 *
 */
public class OrthoNormalLinearTransform {
	
	// protected attributes
    protected final int N;     /// number of elements, which will be transformed (>0)
    protected double[][] T;    /// transform matrix ([N][N])
    
	/**
	 * Constructor.
	 * @param N_ Transform size (parameter N)
	 */
	public OrthoNormalLinearTransform(int N_) {
		N = N_;
		// T stays all zero until a subclass fills it.
		T = new double[N][N];
	}
	
	/**
	 * Return the transform order.
	 * @return transform order
	 */
	public final int getTransformSize() {
		return N;
	}
	
	/**
	 * Return a reference to the transform matrix.
	 * @return transform matrix
	 */
	public final double[][] getTransformMatrix() {
		// This returns the internal array, so writing to it changes the transform.
		return T;
	}
	
	  
	/**
	 * The method performs the forward transform.
	 * @param x_ Input vector (unchanged)
	 * @param y_ Output vector (already transformed)
	 * y = Tx.
	 */
	public final void transform(double[] x_, double[] y_) {
		// x_ and y_ need at least N entries and must be different arrays, because y_[k] is written
		// while x_ is still read.
		for (int k = 0; k < N; k++) {
			double tmp = 0.0;
			for (int l = 0; l < N; l++) {
				tmp += T[k][l] * x_[l];
			}
			y_[k] = tmp;
		}
	}

	/**
	 * The method performs the backward transform.
	 * @param y_ Input vector (unchanged)
	 * @param xr_ Output vector (already transformed)
	 * x = T'y.
	 */
	public void inv_transform(double[] y_, double[] xr_) {
		for (int k = 0; k < N; k++) {
			double tmp = 0.0;
			for (int l = 0; l < N; l++) {
				// T[l][k] reads the transpose, which equals the inverse only when T is
				// orthonormal.
				tmp += T[l][k] * y_[l];
			}
			xr_[k] = tmp;
		}
	}

}
