package de.weltemex.www;

import org.junit.Assert;
import org.junit.Test;

/**
 * This class implements the complete test of a equal bin histogram calculation.
 * All members of Histogramm are tested.
 *
 */
public class HistogrammTestEqualHistogramm {

	/**
	 * Constructor just instantiates the named Histogramm.
	 */
	public HistogrammTestEqualHistogramm() {
		// JUnit creates a new instance for each test method, so every test starts with a fresh,
		// empty histogram.
		hist = new Histogramm(bins, minv, maxv);
	}

	/**
	 *  Test the constructor and calculateHistogramm() on empty histogramm.
	 */
	@Test
	public void testHistogramm() {
		// test for correct initialization
		Assert.assertEquals(Integer.valueOf(hist.getBins()), Integer.valueOf(1024));
		Assert.assertEquals(Double.valueOf(hist.getMaxVal()), Double.valueOf(8.0));
		Assert.assertEquals(Double.valueOf(hist.getMinVal()), Double.valueOf(-5.0));
		// test for calculateHistogramm()
		hist.calculateHistogramm(H);
		// An empty histogram is expected to give all zeros, not values from dividing by a zero
		// count.
		for (int k = 0; k < 1024; ++k) Assert.assertEquals(Double.valueOf(H[k]), Double.valueOf(0.0));
		// test for calculateEntropy at empty histogramm
		Assert.assertEquals(Double.valueOf(hist.calculateEntropie()), Double.valueOf(0.0));
	}

	/**
	 *  Test for method addValue().
	 */
	@Test
	public void testAddValue() {
		try { 
			// add minimum value
			hist.addValue(-5.0);
			hist.calculateHistogramm(H);
			// The minimum value falls into the first bin.
			Assert.assertEquals(Double.valueOf(H[0]), Double.valueOf(1.0));
			// add maximum value
			hist.addValue(8.0);
			hist.calculateHistogramm(H);
			// Two values are now counted, so each bin holds 0.5; the output is a relative
			// frequency. The maximum value falls into the last bin.
			Assert.assertEquals(Double.valueOf(H[1023]), Double.valueOf(0.5));
		}
		catch (Exception ex) {
			Assert.fail(ex.getMessage());
		}
	}
	

	/**
	 * Test for reset() method.
	 */
	@Test
	public void testReset() {
		// reset
		hist.reset();
		// calculate and test histogram
		hist.calculateHistogramm(H);
		for (int k = 0; k < 1024; ++k) Assert.assertEquals(Double.valueOf(H[k]), Double.valueOf(0.0));
	}

	/**
	 * 	Test for setRange method.
	 */
	@Test
	public void testSetRange() {
		// setRange
		hist.setRange(-10.0, 16.0);
		try {
			// Both values lie outside the initial range [-5, 8] but inside the new range [-10,
			// 16].
			hist.addValue(12.0);	// this shouldn't fail now
			hist.addValue(-7.5);	// this also shouldn't fail now
		}
		catch (Exception ex) {
			Assert.fail(ex.getMessage());
		}
	}
	
	/**
	 * Test for the calculateEntropy method.
	 */
	@Test
	public void testCalculateEntropie() {
		hist.reset();
		try {
			// This adds the eight values -5..2. The bin width is 13/1024 ≈ 0.0127, so each value
			// gets its own bin. Eight equally filled bins give log2(8) = 3 bits.
			for (double k = -5.0; k < 3.0; ++k) {
				hist.addValue(k);
			}
			Assert.assertEquals(hist.calculateEntropie(), 3.0, 1e-5);
		}
		catch (Exception ex) {
			Assert.fail(ex.getMessage());
		}
	}
	
	// protected members
	protected Histogramm hist;  /// The histogramm under test.
	protected final int bins = 1024; /// Fixed bin number for test.
	protected final double minv = -5.0; /// Fixed minimum value for test.
	protected final double maxv = 8.0; /// Fixed maximum value for test.
	/**
	 * The buffer length must match the bin count.
	 */
	protected double[] H = new double[1024]; /// Buffer for histogramm calculation
}
