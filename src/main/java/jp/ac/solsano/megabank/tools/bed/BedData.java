/*
 * Holds one BED record (chromosome, start, end, id, score text and strand) plus helpers for
 * overlap, ordering, strand matching and formatting. Chromosomes are compared with equals, and
 * positions are ints with both ends treated as inclusive. The score stays text and is parsed on
 * every getScore call.
 */
package jp.ac.solsano.megabank.tools.bed;

import java.util.List;

public class BedData {
	String chr;
	int from;
	int to;
	String uniqID;
	/**
	 * Kept as text; getScore throws NumberFormatException for non-numeric text and
	 * NullPointerException when it is null.
	 */
	String score;
	String direction;

	public String getChr() {
		return chr;
	}

	public int getStart() {
	    return from;	
	}
	
	public int getEnd() {
	    return to;	
	}
	
	public String getUniqID() {
	    return uniqID;	
	}
	
	public enum CheckStyle {
		start, center, end
	};

	public BedData() {
	};

	public String dumpHeader() {
		return "chr\tfrom\tto\tuniqID\tscore\tdirection";
	}

	/**
	 * Builds a CIGAR-like string from ordered blocks: the first block is written as M, each later
	 * block as the gap N from the previous end followed by its own length as M. Blocks [100,150]
	 * and [200,260] give "50M50N60M"; an empty list gives "". Blocks out of order produce negative
	 * numbers.
	 */
	public static String createCigarFromString(List<BedData> data) {
		StringBuffer ciger = new StringBuffer();
		int start = 0;
		boolean first = true;
		for (BedData d : data) {
			if (first) {
				start = data.get(0).from;
				int leftAnchor = d.to - start;
				ciger.append(leftAnchor + "M"); // XXXbp Match
				start = d.to;
				first = false;
			} else {
				int distance = d.from - start;
				ciger.append(distance + "N"); // skip_distance
				int leftAnchor = d.to - d.from;
				ciger.append(leftAnchor + "M"); // XXXbp Match
				start = d.to;
			}
		}

		return ciger.toString();
	}

	public BedData(String chr, int from, int to) {
		this.chr = chr;
		this.from = from;
		this.to = to;
	}

	public BedData(String chr, int from, int to, String uniqID, String score, String direction) {
		this(chr, from, to);
		this.uniqID = uniqID;
		this.score = score;
		this.direction = direction;
	}

	public StringBuffer dumpString() {
		return dumpString(null);
	}

	public StringBuffer dumpString(StringBuffer buf) {
		if (buf == null) {
			buf = new StringBuffer();
		}
		return buf.append(chr + "\t" + from + "\t" + to + "\t" + uniqID + "\t" + score + "\t" + direction);
	}

	public void dump() {
		System.out.println(dumpString().toString());
	}

	/**
	 * True when the chromosomes match and the intervals overlap with inclusive ends: either cdata
	 * covers this start, or cdata starts inside this record. So [50,100] and [100,120] intersect.
	 */
	public boolean intersect(BedData cdata) {
		if (chr.equals(cdata.chr)) {
			if ((cdata.from <= from && cdata.to >= from) || (cdata.from >= from && cdata.from <= to)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Prints both directions of each test pair; the expected results are false for test0 and test4
	 * and true for test1 to test3.
	 */
	public static void main(String args[]) {
		BedData target = new BedData("chr1", 50, 100);
		BedData test0 = new BedData("chr1", 30, 40);
		System.out.println(test0.intersect(target));
		System.out.println(target.intersect(test0));
		BedData test1 = new BedData("chr1", 40, 60);
		System.out.println(test1.intersect(target));
		System.out.println(target.intersect(test1));
		BedData test2 = new BedData("chr1", 60, 80);
		System.out.println(test2.intersect(target));
		System.out.println(target.intersect(test2));
		BedData test3 = new BedData("chr1", 60, 110);
		System.out.println(test3.intersect(target));
		System.out.println(target.intersect(test3));
		BedData test4 = new BedData("chr1", 110, 120);
		System.out.println(test4.intersect(target));
		System.out.println(target.intersect(test4));
	}

	/**
	 * Inclusive count: [50,100] gives 51.
	 */
	public int getBases() {
		return (to - from + 1);
	}

	public double getScore() {
		return Double.parseDouble(score);
	}

	// returns true if cdata is in the next line, else false
	public boolean greater(BedData cdata) {
		if (to < cdata.from) {
			return true;
		} else {
			return false;
		}
	}

	public boolean greater(BedDataPE cdata) {
		if (to < cdata.from) {
			return true;
		} else {
			return false;
		}
	}

	public boolean sameChr(BedData cdata) {
		return (chr.equals(cdata.chr));
	}

	/**
	 * The record's own direction must be non-null.
	 */
	public boolean sameDirection(String direction) {
		return this.direction.equals(direction);
	}

	/**
	 * center uses integer division: 50 and 101 give 75.
	 */
	public int getPosition(CheckStyle checkStyle) {
		switch (checkStyle) {
		case start:
			return from;
		case center:
			return (from + to) / 2;
		case end:
			return to;
		}
		return 0;
	}

	/**
	 * A missing or empty strand on either side counts as a match.
	 */
	public boolean sameDirection(BedData data) {
		if (direction == null || direction.equals("")) {
			return true;
		} else {
			if (data.direction == null || data.direction.equals("")) {
				return true;
			} else {
				return data.direction.equals(direction);
			}
		}
	}

	public void copy(BedData data) {
		this.chr = data.chr;
		this.from = data.from;
		this.to = data.to;
		this.uniqID = data.uniqID;
		this.score = data.score;
		this.direction = data.direction;
	}

	/**
	 * Reflects the interval around center and swaps its ends so that from stays at or below to:
	 * center 100 turns [110,130] into [70,90].
	 */
	public void mirrorPos(int center) {
		int tmp = this.from;
		this.from = 2 * center - this.to;
		this.to = 2 * center - tmp;
	}

	// returns true if cdata is in the next line, else false
	public boolean prev(BedData cdata) {
		// Same test as greater(BedData).
		return (to < cdata.from);
	}
	
	public
	String igvString() {
	    return chr+":"+from+"-"+to;   
	}

}
