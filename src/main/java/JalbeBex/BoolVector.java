/*
 * Stores a fixed number of bits packed into 64-bit words, position pos sitting in word pos/64 at
 * bit pos%64. setAll masks the padding bits above Size in the last word, so getNumSet, which
 * counts whole words, sees only real positions after it.
 */
package JalbeBex;

import java.util.Arrays;

public class BoolVector {
	protected final int Size;
	private final int ArraySize;
	private final long UpperMask;
	private final long[] Data;
	
	/* makes sure the higher 64-ArrSize*64+Size bits are 0 */
	private void MaskOutUpperWord() {
		Data[ArraySize-1] &= UpperMask;
	}
	
	public BoolVector(int size) {
		Size = size;
		ArraySize = (size+63) >> 6;
		// Ones in the low bits that belong to real positions; e.g. size 100 gives ArraySize 2 and
		// a shift of 28, leaving 36 low bits for positions 64 to 99.
		UpperMask = (0xffffffffffffffffL >>> (64*ArraySize-Size));
		Data = new long[ArraySize];
		clear();
	}
	
	public void clear() { Arrays.fill(Data, 0x0000000000000000L); }
	public void setAll() { Arrays.fill(Data, 0xFFFFFFFFFFFFFFFFL); MaskOutUpperWord();}
	
	public void set(int pos) {
		Data[pos >> 6] |= (1L << (pos & 63));
	}
	
	public void unset(int pos) {
		Data[pos >> 6] &= (~(1L << (pos & 63)));
	}
	
	public void set(int pos, boolean value) {
		if (value)	set(pos);
		else		unset(pos);
	}
	
	public boolean get(int pos) {
		return (0 != (Data[pos >> 6] & (1L << (pos & 63))));
	}
		
	public void setAs(BoolVector other) {
		// A vector of another size is ignored and this one stays unchanged.
		if (other.Size != Size)	return;
		System.arraycopy(other.Data, 0, Data, 0, ArraySize);
	}
	
	public int getNumSet() {
		int count = Long.bitCount(Data[0]);
		for (int i=1; i < ArraySize; i++)
			count += Long.bitCount(Data[i]);
		return count;
	}
}
