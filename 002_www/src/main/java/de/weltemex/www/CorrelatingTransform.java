/*
 * Builds a 2^m-point transform T and its inverse Tinv. T is the m-fold Kronecker power of B = [[α,
 * 1/(2α)], [−α, 1/(2α)]] with α = 1/√2 + epsilon, and Tinv is the same power of B's inverse
 * [[1/(2α), −1/(2α)], [α, α]]. With epsilon = 0, T is orthonormal.
 */
package de.weltemex.www;

public class CorrelatingTransform extends SquareTransform {
	
	public CorrelatingTransform(int m, double epsilon) throws Exception {
		super( 1<<m );
		if (m < 1) throw 
            (new Exception("CorrelatingTransform constructor: m has to be greater than 0!"));
		this.m = m;
		this.setEpsilon( epsilon );
	}
	
	
	public final void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
		double alpha = base+epsilon;
		double oneover2a = 0.5 / alpha;
		
		// 0-level construction:
		T[0][0] = alpha;
		T[1][0] = -alpha;
		T[0][1] = T[1][1] = oneover2a;
		Tinv[0][0] = oneover2a;
		Tinv[0][1] = -oneover2a;
		Tinv[1][0] = alpha;
		Tinv[1][1] = alpha;
		
		// Iterative construction for higher levels:
		int range = 2;
		for (int k = 1; k < m; k++){
		  for (int l = 0; l < range; l++){
			for (int k2 = 0; k2 < range; k2++){
				// T:
				double tval = T[l][k2];
				// tval is read before T[l][k2] is overwritten, then scaled into all four
				// quadrants, which doubles the matrix each pass, so range grows 2, 4, … up to 2^m.
				T[l][k2+range]
				  = T[l+range][k2+range]
				    = (tval*oneover2a);
				tval *= alpha;
				T[l][k2] = tval;
				T[l+range][k2] = -tval;
				// Tinv:
				tval = Tinv[l][k2];
				Tinv[l+range][k2]
				  = Tinv[l+range][k2+range] // symmetric to former entry
					= alpha*tval;
				tval *= oneover2a;
				Tinv[l][k2] = tval;
				Tinv[l][k2+range] = -tval;
			}
		  } 
		  range <<= 1;
		}	
		
	}
  
	protected int m;
	protected double epsilon;
	
  /** base-entry for transform-matrix: 1/sqrt(2)
   */
	protected final double base = (1.0/java.lang.Math.sqrt(2.0));

	
}
