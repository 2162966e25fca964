/*
 * encode copies data[start_elem] into coded[start_elem]; both arrays must hold that index.
 */
package de.weltemex.www;

/** Run-Length coder
 *
 *
 */

public class RunLengthCoder {

  public RunLengthCoder() {

   }

  public void encode(short[] data, short[] coded, int start_elem){
    coded[start_elem] = data[start_elem];
  }

  short value;

}
