/*
 * Holds exactly 128 bits in two 64-bit words, with the same word and bit layout as the general bit
 * vector but no size field or padding, so setAll sets every position from 0 to 127.
 */
package JalbeBex;

public class BoolVector128 {
	private final long[] data;	
	
	public BoolVector128() {
		data = new long[2];
		clear();
	}
	
	public void clear() { data[0] = 0x0000000000000000L; data[1] = 0x0000000000000000L; }
	public void setAll() { data[0] = 0xffffffffffffffffL; data[1] = 0xffffffffffffffffL; }
	
	public void set(int pos) {
		data[pos >> 6] |= (1L << (pos & 63));
	}
	
	public void unset(int pos) {
		data[pos >> 6] &= (~(1L << (pos & 63)));
	}
	
	public void set(int pos, boolean value) {
		if (value)	set(pos);
		else		unset(pos);
	}
	
	public boolean get(int pos) {
		return (0 != (data[pos >> 6] & (1L << (pos & 63))));
	}
	
	public void setAs(BoolVector128 other) {
		data[0] = other.data[0];
		data[1] = other.data[1];
	}
	
	public int getNumSet() {
		return Long.bitCount(data[0]) + Long.bitCount(data[1]);
	}
}
