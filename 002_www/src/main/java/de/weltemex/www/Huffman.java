package de.weltemex.www;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class Huffman {

  /**
   * Symbols are the indices 0..N-1, stored as short. An empty histogram makes get(0) throw.
   */
  public Huffman(int histogramm[]){
    N = histogramm.length;
    codetable = new codetable_entry[N];
    for (int k = 0; k < N; k++)
      codetable[k] = new codetable_entry();
    List<node> nodelist = new LinkedList<node>();
    for (short k = 0; k < N; k++){ // initialize node list:
      nodelist.add(new node(k,histogramm[k]));           // with leaves
    }
    // A one-symbol alphabet gets a second, empty leaf of the same symbol, so its code has one bit.
    if (N == 1) nodelist.add(new node((short) 0, 0));
    while (nodelist.size() > 1){
      node s1 = nodelist.get(0);
      // With <= ties go to the last matching node. s1 becomes the 0 branch and s2 the 1 branch.
      for (node it : nodelist){
        if (it.weight <= s1.weight) s1 = it;
      }
      nodelist.remove(s1);
      node s2 = nodelist.get(0);
      for (node it : nodelist){
        if (it.weight <= s2.weight) s2 = it;
      }
      nodelist.remove(s2);
      node s3 = new node((short) 0, s1.weight + s2.weight);
      s3.leftChild  = s1;
      s3.rightChild = s2;
      nodelist.add(s3);
    }
    huffmanTree = nodelist.get(0);
    assignBits(huffmanTree, 0, (short) 0);
  }

  public int getCodedBits() {
    return bits;
  }

  public Vector <Byte> code(short[] input) throws IndexOutOfBoundsException {
    int M = input.length;
    bits = 0;
    int current_bits = 0;
    long tmp = 0;
    Vector <Byte> coded = new Vector<Byte>(2*M);  // initial capacity
    // Codes are packed LSB-first into tmp and emitted low byte first. For example, lengths 3 then
    // 6 give 9 bits: one byte is written and 1 bit is carried over.
    for (int inputvalue: input){
      if (inputvalue < N & inputvalue >= 0){
        codetable_entry e = codetable[inputvalue];
        long code = e.code;
        tmp|=(code << current_bits);
        current_bits += e.length;
        while (current_bits >= 8){
          coded.add((byte) tmp);
          tmp >>=8;
          current_bits -=8;
          bits += 8;
        }
      }  else{
          throw new IndexOutOfBoundsException("Huffman:code: input value " + inputvalue + " out of bounds!");
      }
    }
    // The last byte is zero-padded in its high bits; bits counts only the real code bits.
    if (current_bits != 0){
      coded.add((byte) tmp);
      bits+=current_bits;
    }
    coded.trimToSize();  // trimming vector to its final length ..
    return coded;
  }

  /**
   * bits should be the value getCodedBits returned after coding. Reading past the last byte
   * throws.
   */
  public Vector <Short> decode(Vector <Byte> coded, int bits) throws RuntimeException {
    Vector <Short> decoded = new Vector <Short> (); // vector for decoded values
    byte tmp = 0;
    node n = huffmanTree;     // shift node to root of tree
    // Starting at 1 makes the first branch step load a byte.
    int bitcount = 1;
    int bytecount = 0;
    // When bits reaches 0 on a leaf, one more pass emits that final symbol.
    while (bits > 0 || (bits == 0 && n != huffmanTree)) {
      if (n.isLeaf()){                              // check, if current node is leaf-node
        decoded.add(n.symbol);                      // add decoded symbol
        n = huffmanTree;                            // reset to root of tree
      } else{
        if (bits-- < 0) throw new java.lang.RuntimeException("Huffman::decode() - runned out of bits!" +
          " Decode error.");      // just to make sure ..
        if (--bitcount == 0) {                      // exhausted our bitreserve?
          if (bytecount == coded.size()) throw new java.lang.RuntimeException("Huffman::decode() - runned out of bits!" +
          " Decode error.");
          tmp = coded.get(bytecount++);       // read the next byte
          bitcount = 8;                             // reset bitcount
        }
        if ((tmp & 1) != 0){
          n = n.rightChild;
        } else {
          n = n.leftChild;
        }
        // The shift fills from the sign bit, but only the 8 loaded bits are read before the next
        // byte.
        tmp >>= 1;
      }
    }
    return decoded;
  }

  public int getCodeLength(int symbol){
    return codetable[symbol].length;
  }

  public int getCode(short symbol){
    return codetable[symbol].code;
  }

  private class node {
  	public node(short symbol, int weight){
  		this.symbol = symbol; this.weight = weight;
  	}
  	/**
  	 * Internal nodes always get both children, so checking the left one is enough.
  	 */
  	public boolean isLeaf(){
  		if (leftChild == null) return true;
  		else return false;
  	}
  	int code = 0;
  	short codelength = 0;
  	short symbol = 0;
  	int weight = 0;
  	public node leftChild  = null;
  	public node rightChild = null;
  }

  private class codetable_entry {
    public int code;
    public short length;
  }

  private void assignBits(node c, int code, short codelength){
    c.code = code;
    c.codelength = codelength;
    if (c.isLeaf()){
      codetable_entry e = codetable[c.symbol];
      e.code   = code;
      e.length = codelength;
    } else {
      // Bit number depth is 1 for a right branch. For example, right then left gives code 1 with
      // length 2, which matches the LSB-first packing. Codes are int, so trees deeper than 16
      // levels keep all their bits.
      int pwr = (1 << codelength++);
      assignBits(c.leftChild, code, codelength);
      assignBits(c.rightChild, code | pwr, codelength);
    }
  }

  private node huffmanTree = null;
  private final int N;
  private int bits = 0;               // coded bits

  private codetable_entry[] codetable;

}
