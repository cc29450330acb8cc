/*
 * Uses the same two-long bit layout for a ternary-search-tree node, except that bit 63 of
 * firstLong marks that the node has VFO data and a separate vfoArrayIndex names where that data
 * sits. setVfoArrayIndex keeps the flag and the index in step, while decode rebuilds a node from
 * its three stored words unchanged. A leaf is a node whose three child links are all 0, so 0
 * serves as "no child".
 */
package net.sf.samtools;

public class TSTCompactNode {

	private long firstLong;
	private long secondLong;
	/**
	 * NO_VFO_INDEX (-1) agrees with the flag bit's initial 0 state.
	 */
	private long vfoArrayIndex = NO_VFO_INDEX;
	public static final long NO_VFO_INDEX = -1;

	/**
	 * Default constructor
	 */
	public TSTCompactNode() {

	}

	/**
	 * The setters touch disjoint bits, so their order is free; setVfoArrayIndex runs last and also
	 * sets or clears the flag.
	 */
	public TSTCompactNode(char c, long left, long equal, long right,
			long vfoIndex) {
		this();
		this.setChar(c);
		this.setLeft(left);
		this.setEqual(equal);
		this.setRight(right);
		this.setVfoArrayIndex(vfoIndex);
	}

	public TSTCompactNode(char c, long left, long equal, long right) {
		this(c, left, equal, right, NO_VFO_INDEX);
	}

	/**
	 * The flag comes from firstLong as given, not from vfoArrayIndex, so the words should come
	 * from getFirstLong and getSecondLong of one node.
	 */
	public static TSTCompactNode decode(long firstLong, long secondLong,
			long vfoArrayIndex) {
		TSTCompactNode node = new TSTCompactNode();
		node.firstLong = firstLong;
		node.secondLong = secondLong;
		node.vfoArrayIndex = vfoArrayIndex;
		return node;
	}

	/**
	 * isLeaf
	 * 
	 * @return true if this is a leaf
	 */
	public boolean isLeaf() {
		return (this.getLeft() == 0 && this.getEqual() == 0 && this.getRight() == 0);
	}

	public boolean hasVfoData() {
		// Bit 63 of firstLong, the flag that setVfoData sets.
		return (firstLong >>> 63 == 1);
	}

	/**
	 * setVfoData
	 * 
	 * @param hasVfoData
	 *            sets the VFO data flag in the highest bit of the firstLong field.
	 */
	public void setVfoData(boolean hasVfoData) {
		if (hasVfoData) {
			firstLong |= 0x8000000000000000L;
		} else {
			firstLong &= 0x7fffffffffffffffL;
		}
	}

	private static byte getFirstByte(long in) {
		return (byte) (in >>> 56);
	}

	/**
	 * @return the char that this node represents
	 */
	public char getChar() {
		byte b = getFirstByte(firstLong);
		// Clears bit 7, which carries the VFO flag, leaving the 7-bit character.
		b &= ~(1 << 7);
		return (char) b;
	}

	public void setChar(char c) {
		byte inWord = getFirstByte(firstLong);
		byte newByte = (byte) c;
		// Carries over the existing VFO flag; characters 0–127 leave it untouched.
		newByte = (byte) (((byte) (inWord & 0x80)) | newByte);
		long newFirst64 = ((((long) newByte) << 56) | ((firstLong & 0xffffffffffffffL)));
		firstLong = newFirst64;
	}

	/**
	 * @return the left child
	 */
	public long getLeft() {
		return (firstLong & 0x00ffffffffff0000L) >>> 16;
	}

	public void setLeft(long l) {
		// l is not masked, so it must be below 2^40 or it reaches the character bits.
		firstLong = (firstLong & 0xff0000000000ffffL) | (l << 16);
	}

	/**
	 * @return the equal child
	 */
	public long getEqual() {
		// Example: equal 21833013 splits into 1 in firstLong's low 16 bits and 5055797 in
		// secondLong's top 24 bits, and 1 << 24 | 5055797 rebuilds it.
		return (((firstLong & 0xffffL) << 24) | ((secondLong & 0xffffff0000000000L) >>> 40));
	}

	public void setEqual(long e) {

		// The high 16 of the 40 bits go to firstLong and the low 24 to the top of secondLong.
		firstLong = ((firstLong & 0xffffffffffff0000L) | (e & 0xffff000000L) >>> 24);
		secondLong = ((secondLong & 0x000000ffffffffffL) | ((e & 0xffffffL) << 40));

	}

	/**
	 * @return the right child
	 */
	public long getRight() {
		return (secondLong & 0x000000ffffffffffL);
	}

	public void setRight(long r) {
		// r must be below 2^40, since it is ORed in unmasked.
		secondLong = ((secondLong & 0xffffff0000000000L) | r);
	}

	/**
	 * @return the index of this node's VFO data
	 */
	public long getVfoArrayIndex() {
		return vfoArrayIndex;
	}

	private static void printLongInfo(String prefixName, long a) {
		String b = Long.toHexString(a);
		System.out.println(prefixName + ": " + a + " = 0x" + b);
	}

	private static void printByteInfo(String prefixName, byte a) {
		String b = Integer.toHexString(a);
		System.out.println(prefixName + " (" + a + ")" + " = (" + b + ")");
	}

	public long getFirstLong() {
		return firstLong;
	}

	public long getSecondLong() {
		return secondLong;
	}

	public void setVfoArrayIndex(long vfoArrayIndex) {
		this.vfoArrayIndex = vfoArrayIndex;
		// Any index of 0 or more sets the flag; NO_VFO_INDEX or any other negative value clears
		// it.
		boolean hasVFOData = vfoArrayIndex >= 0;
		this.setVfoData(hasVFOData);

	}

	public static void main(String[] args) {

		TSTCompactNode tstc = new TSTCompactNode();
		long right = 54902183333L;
		System.out.println("Set right: " + right);
		tstc.setRight(right);

		long eqaul = 21833013;
		System.out.println("Set equal: " + eqaul);
		tstc.setEqual(eqaul);

		long left = 19;
		System.out.println("Set left: " + left);
		tstc.setLeft(left);

		boolean hasVFOData = true;
		System.out.println("hasVfoData: " + hasVFOData);
		tstc.setVfoData(hasVFOData);

		char c = '$';
		System.out.println("Set char: " + c);
		tstc.setChar(c);

		System.out.println("Get right: " + tstc.getRight());
		System.out.println("Get equal: " + tstc.getEqual());
		System.out.println("Get left: " + tstc.getLeft());
		System.out.println("Has vfoData: " + tstc.hasVfoData());
		System.out.println("Get char: " + tstc.getChar());

	}

	/**
	 * Leaves out the VFO flag and vfoArrayIndex.
	 */
	@Override
	public String toString() {
		return "[" + this.getChar() + "] left=" + this.getLeft() + " equal="
				+ this.getEqual() + " right=" + this.getRight();
	}

}
