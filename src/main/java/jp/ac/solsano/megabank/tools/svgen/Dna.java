/*
 * Static helpers for nucleotide bytes: reverse complement of a byte array, in-place complement of
 * a Base, and a run of identical FASTQ quality characters.
 */
package jp.ac.solsano.megabank.tools.svgen;

public class Dna {

    /**
     * Returns a new array, read back to front and complemented, so ACGN becomes NCGT.
     */
    public static byte[] reverse(byte[] data) {
        int length = data.length;
        byte[] b = new byte[length];
        for ( int i = 0, j = length - 1; i < length; i++, j-- ) {
            b[i] = complement(data[j]);
        }
        return b;
    }

    /**
     * Changes the given Base and returns that same object.
     */
    public static Base complement(Base base) {
        byte b = base.getBase();
        base.setBase(complement(b));
        return base;
    }
    
    /**
     * Always returns an upper-case letter; any byte other than A, T, G or C in either case maps to
     * N.
     */
    private static byte complement(byte b) {
        char c = (char)b;
        char r = 'N';
        if ( c == 'A' || c == 'a' ) r = 'T';
        if ( c == 'T' || c == 't' ) r = 'A';
        if ( c == 'G' || c == 'g' ) r = 'C';
        if ( c == 'C' || c == 'c' ) r = 'G';
        return (byte)r;
    }
    
    public static byte[] getQualityString(int quality, int length) {
        byte[] b = new byte[length];
        // The offset of 33 turns quality 30 into the character '?'.
        int value = quality + 33;
        for ( int i = 0; i < length; i++ ) {
            b[i] = (byte)value;
        }
        return b;
    }
}
