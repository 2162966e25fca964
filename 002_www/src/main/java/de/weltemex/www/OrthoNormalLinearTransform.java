/*
 * Holds an N×N matrix T: transform computes y = T·x and inv_transform computes x = Tᵀ·y, which
 * inverts T only if it is orthonormal; subclasses fill T or override the inverse.
 */
package de.weltemex.www;

public class OrthoNormalLinearTransform {
	
	public OrthoNormalLinearTransform(int size) {
		this.N = size;
		T=new double[N][N];
	}
	
	/**
	 * Keeps the caller's array itself as T, not a copy, and takes N from its row count.
	 */
	public OrthoNormalLinearTransform(double[][] Array){
		this.T = Array;
		N = Array.length;
	}
	
    public final int getTransformSize(){
    	return N;
    }
	
	public final double[][] getTransformMatrix(){
	  return T;
	}
	
	/** Transform.
	 */
	public final void transform(double[] x, double[] y) {
		for (int k = 0; k < N; k++){
			double tmp = 0.0;
		    for (int l = 0; l < N; l++){
		        tmp += T[k][l] * x[l];
		    }
		    y[k] = tmp;
		}
	}

	/** Inverse Transform
	 */
	public void inv_transform(double[] y, double[] xr) {
		for (int k = 0; k < N; k++){
			double tmp = 0.0;
			for (int l = 0; l < N; l++){
				tmp += T[l][k] * y[l]; // due to orthonormality: Tinv = T^T
			}
			xr[k] = tmp;
		}
	}

	// Members
	final protected int N;                     // size of transform
	protected double[][] T;                    // transform-matrix
	
}
