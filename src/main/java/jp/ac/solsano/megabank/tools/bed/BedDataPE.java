/*
 * Holds a paired-end record: the first mate's chromosome, start, end and strand, the second mate's
 * chr2, from2, to2 and direction2, and a shared id and score. Most helpers mirror BedData and look
 * only at the first mate. intersect with an IntersectType places a BedData relative to both mates,
 * and prev(BedData) uses the second mate's end.
 */
package jp.ac.solsano.megabank.tools.bed;

public class BedDataPE {
	String chr;
	int from;
	int to;
	String uniqID;
	String score;
	String direction;

	/**
	 * Second-mate coordinates; no method here reads chr2 in a comparison.
	 */
	String chr2;
	int from2;
	int to2;
	String direction2;

	public enum CheckStyle {
		start, center, end
	};

	public BedDataPE() {
	};

	public StringBuffer dumpString() {
		return dumpString(null);
	}

	/**
	 * Leaves uniqID, score and both directions null, so getScore and sameDirection(String) fail
	 * until they are set.
	 */
	public BedDataPE(String chr, int from, int to, String chr2, int from2, int to2) {
		this.chr = chr;
		this.from = from;
		this.to = to;
		this.chr2 = chr2;
		this.from2 = from2;
		this.to2 = to2;
	}

	public StringBuffer dumpString(StringBuffer buf) {
		if (buf == null) {
			buf = new StringBuffer();
		}
		// The first-mate direction is printed twice: after the first mate and again just before
		// direction2.
		buf.append(chr + "\t" + from + "\t" + to + "\t" + direction);
		buf.append("\t" + chr2 + "\t" + from2 + "\t" + to2 + "\t" + uniqID + "\t" + score + "\t" + direction + "\t" + direction2);
		return buf;
	}

	public void dump() {
		System.out.println(dumpString().toString());
	}

	public boolean intersect(BedDataPE cdata) {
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
	 * The chromosome is not compared. outerintersect: cdata starts at or before from and ends at
	 * or before to, or starts at or after from2 and ends at or after to2. ospan: cdata lies within
	 * from..to2. ispan: cdata lies within the gap to..from2. overlap: cdata touches either mate.
	 * For example, mates [100,150] and [300,350] with cdata [160,290] are ispan and ospan but not
	 * overlap.
	 */
	public boolean intersect(BedData cdata, IntersectType intersectType) {
		switch (intersectType) {
		case outerintersect:
			if ((cdata.from <= from && cdata.to <= to) || (from2 <= cdata.from && to2 <= cdata.to)) {
				return true;
			} else {
				return false;
			}
		case innerintersect:
			if ((from <= cdata.from && to <= cdata.to && cdata.to < from2) || (cdata.from <= from2 && from2 <= cdata.to && cdata.to < to2)) {
				return true;
			} else {
				return false;
			}
		case ospan:
			if (from <= cdata.from && cdata.to <= to2) {
				return true;
			} else {
				return false;
			}
		case ispan:
			if (to <= cdata.from && cdata.to <= from2) {
				return true;
			} else {
				return false;
			}
		case overlap:
			if ((cdata.from <= from && cdata.to >= from) || (cdata.from >= from && cdata.from <= to)
					|| (cdata.from <= from2 && cdata.to >= from2) || (cdata.from >= from2 && cdata.from <= to2)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Counts only the first mate, inclusive.
	 */
	public int getBases() {
		return (to - from + 1);
	}

	public double getScore() {
		return Double.parseDouble(score);
	}

	// returns true if cdata is in the next line, else false
	public boolean greater(BedDataPE cdata) {
		if (to < cdata.from) {
			return true;
		} else {
			return false;
		}
	}

	public boolean sameChr(BedDataPE cdata) {
		return (chr.equals(cdata.chr));
	}
	
	public boolean sameChr(BedData cdata) {
		return (chr.equals(cdata.chr));
	}

	public boolean sameDirection(String direction) {
		return this.direction.equals(direction);
	}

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
	 * Compares only the first-mate strand; empty or null on either side counts as a match.
	 */
	public boolean sameDirection(BedDataPE data) {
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

	public void copy(BedDataPE data) {
		this.chr = data.chr;
		this.from = data.from;
		this.to = data.to;
		this.uniqID = data.uniqID;
		this.score = data.score;
		this.direction = data.direction;
		this.chr2 = data.chr2;
		this.from2 = data.from2;
		this.to2 = data.to2;
		this.direction2 = data.direction2;

	}

	/**
	 * Moves only the first mate; from2 and to2 stay unchanged.
	 */
	public void mirrorPos(int center) {
		int tmp = this.from;
		this.from = 2 * center - this.to;
		this.to = 2 * center - tmp;
	}

	// returns true if cdata is in the next line, else false
	public boolean prev(BedDataPE cdata) {
		return (to < cdata.from);
	}
	
	/**
	 * Uses the second mate's end, so it is true only once the whole pair lies before data.
	 */
	public boolean prev(BedData data) {
		return (to2 < data.from);
	}

}
