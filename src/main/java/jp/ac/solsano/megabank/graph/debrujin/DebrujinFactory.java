/*
 * Converts between DNA bases and 2-bit codes (A=0, T=1, G=2, C=3), packs k-mers into longs with
 * the first base in the most significant bits, and builds a Debrujin from a list of sequences.
 * getDebrujin sets k-mer size, maximum path length and minimum search weight, then calls init,
 * adds every sequence and finally calls run, in that order.
 */
package jp.ac.solsano.megabank.graph.debrujin;

import java.util.List;

public class DebrujinFactory {
    /**
     * Any character other than upper-case A, C, G or T, such as N or a lower-case base, falls
     * through to 0 and is encoded the same as A.
     */
    public static int getATGCVal(char atgc) {
        int val = 0;

        switch (atgc) {
            case'A':
                val = 0;
                break;

            case'C':
                val = 3;
                break;

            case'G':
                val = 2;
                break;

            case'T':
                val = 1;
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * Inverse of getATGCVal; a code outside 0 to 3 gives N.
     */
    public static char atgcIDtoChar(long atgcID) {
        switch ((int) atgcID) {
            case 0:
                return 'A';
            case 1:
                return 'T';
            case 2:
                return 'G';
            case 3:
                return 'C';
        }
        return 'N';
    }

    /**
     * Takes two bits at a time from the low end and fills the string from its last character; for
     * key 9 and length 2, 9&3=1 puts T at index 1, then 2 puts G at index 0, giving "GT".
     */
    public static String convertIDtoATGC(long key, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[length - i - 1] = atgcIDtoChar(key & 3L);
            key = key >> 2;
        }
        return new String(chars);
    }

    /**
     * Shifts left two bits before OR-ing in each base, so "GT" gives 2 and then (2<<2)|1 = 9; a
     * long holds 32 bases before earlier ones shift out.
     */
    public static long convertATGCtoID(String str) {
        char[] chars = str.toCharArray();
        long ans = 0;
        for (char c : chars) {
            int val = getATGCVal(c);
            ans = ans << 2;
            ans|= val;
        }
        return ans;
    }

    public static void dumpPathResult(int[] path, int pos) {
        System.out.println("pos:" + (pos));
        System.out.println(path2ATGCString(path, pos));
    }

    public static int pathLength(int[] path, int pos) {
        return pos;
    }

    public static String path2ATGCString(int[] path, int pos) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < pos; i++)
            buf.append(atgcIDtoChar(path[i]));
        return buf.toString();
    }

	public static Debrujin getDebrujin(List<String> seqList) {
		return getDebrujin(seqList, Debrujin.KMER, Debrujin.MAXPATHLENGTH, Debrujin.SEARCH_NODE_MIN_WEIGHT);
	}
	/**
	 * When true, the input sequences are printed after they have been added.
	 */
	static boolean debug = false;
	public static Debrujin getDebrujin(List<String> seqList, int kmer, int maxpathlength, int searchNodeMinWeight) {
		Debrujin debrujin = new Debrujin();
		debrujin.setKmer(kmer);
		debrujin.setMaxPathLength(maxpathlength);
		debrujin.setSearchNodeMinWeight(searchNodeMinWeight);
		
		debrujin.init();
		for (String seq: seqList) {
			debrujin.addSequence(seq);
		}
		if (debug){
			for (String seq: seqList) {
				System.out.println(seq);
			}
		}
		debrujin.run();
		return debrujin;
	}
}
