package de.weltemex.www;

import Jama.Matrix;

/** GlobalOptEstimator - provides a linear MMSE estimation of the transmitted signal
 *                       for channels with erasures
 *
 */
public class GlobalOptEstimator {

  public GlobalOptEstimator(Matrix Rxx, Matrix T, Matrix Tinv){
    this.Rxx = Rxx;
    this.T   = T;
    this.Tinv = Tinv;
    T_est    = Tinv;
    N        = Rxx.getRowDimension();
    // Ryy = T Rxx T^T is the autocorrelation of the transform coefficients.
    Ryy      = T.times(Rxx).times(T.transpose());
  }

  public GlobalOptEstimator(Matrix Rxx, Matrix Ryy, Matrix T, Matrix Tinv){
    this.Rxx = Rxx;
    this.Ryy = Ryy;
    this.T   = T;
    this.Tinv = Tinv;
    T_est    = Tinv;
    N        = Rxx.getRowDimension();
  }

  /**
   * errorpattern holds 1 for a received sample and 0 for a lost one, and the sum counts the
   * received samples. Values of y at lost positions are never read.
   */
  public final void estimate(double[] y, double[] xr, int[] errorpattern) {
    int red_N = 0;
    for (int k = 0; k < N; k++) red_N += errorpattern[k];
    if (red_N <= 0){ // nothing received -> output zeros
      for (int k = 0; k < N; k++)
        xr[k] = 0.0;
      return;
    }
    if (red_N != N) { // some errors occured  ..
      Matrix Ryy_red = new Matrix(red_N,red_N);   // need to create reduced autocorrelation-matrix from indices
      Matrix T_red = new Matrix(red_N,N);
      // get R(yiyj)-matrix for received samples from source:
      for (int k=0, i1=0; i1<N; i1++){
        if (errorpattern[i1] != 0 ) {
          for (int l=0, i2=0; i2<N; i2++){
        	T_red.set(k,i2, T.get(i1,i2) );
            if (errorpattern[i2] != 0 ) {
              Ryy_red.set(k,l,Ryy.get(i1,i2));
              l++;
            }
          }
          k++;
        }
      }
      // T_est is N x red_N: Rxx T_red^T Ryy_red^-1. Ryy_red must be invertible.
      T_est = Ryy_red.inverse().times(T_red).times(Rxx).transpose();
      // running ahead with estimation of xr:
      for (int j=0; j<N; j++){
        double tmp = 0.0;
        for (int k=0, i2=0; i2<N; i2++){
          if (errorpattern[i2] != 0 ) {
            tmp += y[i2] * T_est.get(j,k);
            k++;
          }
        }
        xr[j] = tmp;
      }
    } else{    // everything received: plain inverse transform
      // T_est is left unchanged here, so getT_est returns the matrix from the last lossy call, or
      // Tinv until then.
      inv_transform(y,xr);
    }
  }
  
  public Matrix getT_est(){
  	return T_est;
  }

  // generic inverse transformation:
  private final void inv_transform(double[] y, double[] xr) {
    for (int k = 0; k < N; k++){
      double tmp = 0.0;
      for (int l = 0; l < N; l++){
        tmp += Tinv.get(k,l) * y[l];
      }
      xr[k] = tmp;
    }
  }

  protected Matrix Rxx,Ryy,T,Tinv,T_est;
  protected int N;

}
