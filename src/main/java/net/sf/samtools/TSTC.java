/*
 * Packs one ternary-search-tree node into two longs. Bit 63 of first64 is the leaf flag, bits
 * 56–62 hold the character and bits 16–55 the 40-bit left child. The 40-bit equal child is split
 * across the low 16 bits of first64 and the top 24 bits of second64, and the low 40 bits of
 * second64 hold the right child. Each setter masks out only its own bits, so fields can be set in
 * any order, and main round-trips sample values to show this.
 */
package net.sf.samtools;

public class TSTC {

	private long first64;
	private long second64;

	private long vfoPointer1;
	private long vfoPointer2;

	/**
	 * isLeaf
	 * 
	 * @return true if this is a leaf
	 */
	public boolean isLeaf() {
		return (first64 >>> 63 == 1);
	}

	/**
	 * setLeaf
	 * 
	 * @param leaf
	 *            sets the leaf flag
	 */
	public void setLeaf(boolean leaf) {
		if (leaf) {
			first64 |= 0x8000000000000000L;
		} else {
			first64 &= 0x7fffffffffffffffL;
		}
	}

	private static byte getFirstByte(long in) {
		return (byte) (in >>> 56);
	}

	/**
	 * @return the char that this node represents
	 */
	public char getChar() {
		byte b = getFirstByte(first64);
		// Clears bit 7, which carries the leaf flag, leaving the 7-bit character.
		b &= ~(1 << 7);
		return (char) b;
	}

	public void setChar(char c) {
		byte inWord = getFirstByte(first64);
		byte newByte = (byte) c;
		// Keeps the existing leaf flag; characters 0–127 leave it untouched.
		newByte = (byte) (((byte) (inWord & 0x80)) | newByte);
		// The sign extension of newByte is shifted out past bit 63, so only its eight bits land in
		// the top byte.
		long newFirst64 = ((((long) newByte) << 56) | ((first64 & 0xffffffffffffffL)));
		first64 = newFirst64;
	}

	/**
	 * @return the left child
	 */
	public long getLeft() {
		return (first64 & 0x00ffffffffff0000L) >>> 16;
	}

	public void setLeft(long l) {
		// l is not masked, so it must be below 2^40 or it spills into the character bits.
		first64 = ((first64 & 0xff0000000000ffffL) | (l << 16));
	}

	/**
	 * @return the equal child
	 */
	public long getEqual() {
		// Example: equal 21833013 is stored as 1 in first64's low 16 bits and 5055797 in
		// second64's top 24 bits, and 1 << 24 | 5055797 rebuilds it.
		return (((first64 & 0xffffL) << 24) | ((second64 & 0xffffff0000000000L) >>> 40));
	}

	public void setEqual(long e) {

		first64 = ((first64 & 0xffffffffffff0000L) | (e & 0xffff000000L) >>> 24);
		second64 = ((second64 & 0x000000ffffffffffL) | ((e & 0xffffffL) << 40));

	}

	/**
	 * @return the right child
	 */
	public long getRight() {
		return (second64 & 0x000000ffffffffffL);
	}

	public void setRight(long r) {
		// r must be below 2^40, since it is ORed in unmasked.
		second64 = ((second64 & 0xffffff0000000000L) | r);
	}

	/**
	 * @return the vfo
	 */
	public long getVFO1() {
		return vfoPointer1;
	}
	
	public long getVFO2() {
		return vfoPointer2;
	}

	private static void printLongInfo(String prefixName, long a) {
		String b = Long.toHexString(a);
		System.out.println(prefixName + ": " + a + " = 0x" + b);
	}

	private static void printByteInfo(String prefixName, byte a) {
		String b = Integer.toHexString(a);
		System.out.println(prefixName + " (" + a + ")" + " = (" + b + ")");
	}

	public static void main(String[] args) {

		TSTC tstc = new TSTC();
		long right = 54902183333L;
		System.out.println("Set right: " + right);
		tstc.setRight(right);

		long eqaul = 21833013;
		System.out.println("Set equal: " + eqaul);
		tstc.setEqual(eqaul);

		long left = 19;
		System.out.println("Set left: " + left);
		tstc.setLeft(left);

		boolean leaf = true;
		System.out.println("Set leaf: " + leaf);
		tstc.setLeaf(leaf);

		char c = '$';
		System.out.println("Set char: " + c);
		tstc.setChar(c);

		System.out.println("Get right: " + tstc.getRight());
		System.out.println("Get equal: " + tstc.getEqual());
		System.out.println("Get left: " + tstc.getLeft());
		System.out.println("Get leaf: " + tstc.isLeaf());
		System.out.println("Get char: " + tstc.getChar());

	}

}
