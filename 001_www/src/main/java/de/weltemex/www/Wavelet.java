/*
 * Abstract base for wavelet transforms; subclasses supply one-level forward and inverse steps on
 * double arrays.
 */
package de.weltemex.www;

/**
 * Base class for wavelets
 */
public abstract class Wavelet {
	
	public void transform(double[] x, int m) {
		
	}
	
	public abstract void oneLevelTransform(double[] x, int delta, int m);
	
	public abstract void oneLevelInvTransform(double[] x);
	
}
