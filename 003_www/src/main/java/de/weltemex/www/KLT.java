package de.weltemex.www;

import Jama.Matrix;

/**
 * This class represents the KL-Transform.
 *
 */
public class KLT extends OrthoNormalLinearTransform {
	

	/**
	 * Constructor.
	 * @param Rxx Correlation matrix given snapshots.
	 * @throws Exception if Rxx is not square
	 */
	public KLT(double[][] Rxx) throws Exception {
		super(Rxx.length);
		
		// perform eigenvalue/ vector decomposition of Rxx
		Matrix rxx_ = new Matrix(Rxx);
		
		// The super call already sized T by the row count, so only the column count still needs
		// checking.
		if (rxx_.getColumnDimension() != N)
			throw(new Exception("KLT constructor: Rxx has to be square!"));
		// The rows of T are eigenvectors of Rxx, so y = T*x decorrelates x.
		Matrix tm = rxx_.eig().getV().transpose(); // the transpose of the eigenvector matrix
		T = tm.getArrayCopy();
	}
	

}
