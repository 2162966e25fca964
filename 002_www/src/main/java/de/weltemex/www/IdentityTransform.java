package de.weltemex.www;

/** Identity transform: T is the unit matrix, so y = x.
 *
 */
public class IdentityTransform extends OrthoNormalLinearTransform {

  public IdentityTransform(int size) {
    super(size);
    for (int k = 0; k < N; k++)
      T[k][k] = 1.0;
  }

}
