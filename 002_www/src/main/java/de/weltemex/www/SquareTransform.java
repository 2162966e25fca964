/*
 * Adds a separate N×N inverse Tinv, zero until a subclass fills it; inv_transform multiplies y by
 * Tinv rather than T's transpose, so a non-orthogonal T can be inverted.
 */
package de.weltemex.www;

public class SquareTransform extends OrthoNormalLinearTransform {
	
	public SquareTransform(int size) {
		super(size);
		Tinv = new double[N][N];
	}
	
	/** Inverse Transform
	 */
	@Override
	public void inv_transform(double[] y, double[] xr) {
		for (int k = 0; k < N; k++){
			double tmp = 0.0;
			for (int l = 0; l < N; l++){
				tmp += Tinv[k][l] * y[l];
			}
			xr[k] = tmp;
		}
	}
	
	public final double[][] getTinv(){
	  return Tinv;
	}

	// members
	protected double[][] Tinv;

}
