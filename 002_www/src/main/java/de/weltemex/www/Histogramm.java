/*
 * Counts doubles into bins spanning minv to maxv and turns the counts into bin probabilities or
 * Shannon entropy in bits; setRange clears all counts.
 */
package de.weltemex.www;

/**
 * Histogramm
 *
 */

public class Histogramm {

  public Histogramm(int bins, double minv, double maxv){
    this.bins = bins;
    hist      = new long[bins];
    setRange(minv,maxv);
  }

  public void addValue(double x) throws Exception {
   // With scale = (bins−1)/(maxv−minv), minv falls in bin 0 and maxv in the last bin. For bins=5,
   // minv=0, maxv=4, scale is 1, so x=3.7 lands in bin 3 and x=4.9 still in bin 4, while x=5 or
   // x<0 throws.
   int index = (int) Math.floor((x - minv)*scale);
   if ( (index >= 0) && (index < bins) ){
     hist[index]++;
     values++;
   }else{
     throw(new Exception("Histogramm.addValue(): value " + Double.toString(x) +
                         "out of range [" + Double.toString(minv) + "," + Double.toString(maxv) + "]!"));
   }
  }

  public void reset(){
    values = 0;
    for (int bin=0; bin<bins; bin++)
      hist[bin] = 0;
  }

  public final int getBins(){
    return bins;
  }

  public final double getMinVal(){
    return minv;
  }

  public final double getMaxVal(){
    return maxv;
  }

  public void setRange(double minv,double maxv){
    this.minv = minv;
    this.maxv = maxv;
    scale = (bins-1)/(maxv-minv);
    reset();
  }

  public double calculateEntropie(){
    double H = 0;
    if ( values > 0) {
      double scale = 1.0 / values;
      for (int bin=0; bin<bins; bin++){
        double tmp;
        // Empty bins are skipped, treating 0·log 0 as 0; norm converts the natural log to bits.
        if ( (tmp = hist[bin]) >0.0){
          double p = tmp* scale;
          H -= p*java.lang.Math.log(p)*norm;
        }
      }
    }
    return H;
  }

  /** returns the normalized histogramm into H
   * @args H[] - array for storage of normalized histogramm */
  public void calculateHistogramm(double H[]){
    // With no values, every entry becomes 0.
    double scale = ( values > 0) ? (1.0 / values) : 0.0;
    for (int k = 0; k < this.bins; k++){
      H[k] = hist[k] * scale;
    }
  }

  private int bins;
  private double minv,maxv,scale;
  private long[] hist;
  private long values;
  private final double norm=1.0/(java.lang.Math.log(2.0));

}
