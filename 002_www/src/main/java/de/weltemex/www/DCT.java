/*
 * Fills T with the orthonormal DCT-II: entry (k,l) is sqrt(2/N)·cos(πk(2l+1)/(2N)), and row 0 is
 * scaled by 1/√2 so its norm is 1.
 */
package de.weltemex.www;

/** DCT-II
 *
 */
public class DCT extends OrthoNormalLinearTransform {

  public DCT(int size) {
    super(size);
    double prefactor = Math.sqrt(2.0 / N);
    double factor = Math.PI / (2.0 * N);
    for (int k = 0; k < N; k++){
      for (int l = 0; l < N; l++){
        T[k][l] = prefactor * (Math.cos(factor * k * (2.0 * l + 1.0) ));
      }
    }
    prefactor = 1.0/Math.sqrt(2.0);
    for (int l = 0; l < N; l++){
        T[0][l] *= prefactor;
    }
  }

}
