package de.weltemex.www;

import java.util.Random;

public class GilbertElliotChannel {

  public GilbertElliotChannel(){
    setParameters(0.1,3.0);
  }

  public GilbertElliotChannel(double Perr, double Lburst, long seed) {
    setParameters(Perr,Lburst);
    setSeed(seed);
  }

  public GilbertElliotChannel(double Perr, double Lburst) {
    setParameters(Perr,Lburst);
  }

  /**
   * Bad-state runs last Lburst symbols on average, and the bad state is occupied with stationary
   * probability Perr. For example, Perr=0.1 and Lburst=3 give 0.333 and 0.037.
   */
  final void setParameters(double Perr,double Lburst){
    rprob[0] = 1.0/Lburst;
    rprob[1] = Perr/((1.0-Perr)*Lburst);
  }

  public final void setSeed(long seed){
    rand.setSeed(seed);
  }

  /** Get the state of the Gilbert-Elliot channel model for the next symbol
   *
   * @return The state: 0 - <i>bad</i> state, 1 - <i>good</i> state
   */
  public final int getState(){
    // The state may flip before it is returned, so the first call can already differ from the
    // initial state.
    if (binaryEvent(rprob[currentState]))
      currentState^= 1;
    return currentState;
  }

  /** Setting the initial state
   *
   * @param good - true=1 -> <i>good</i> state; false=0 -> <i>bad</i> state
   */
  public final void setState(boolean good){
      currentState = good?1:0;
  }

  boolean binaryEvent(double prob){
    if (rand.nextDouble() <= prob)
      return true;
    else
      return false;
  }

  protected double[] rprob = new double[2];          // [0] - prob. of transition bad->good; [1] - prob. of transition good->bad
  protected int currentState = 1;
  /**
   * The seed is unseeded, so runs are not repeatable unless setSeed is called.
   */
  protected Random rand = new Random();

}
