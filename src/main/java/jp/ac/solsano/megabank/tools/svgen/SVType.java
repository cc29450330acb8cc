/*
 * Variant kinds read from the type column. str2type matches exact, case-sensitive names, so other
 * text such as "del" maps to UNKNOWN, and a null argument throws NullPointerException from equals.
 */
package jp.ac.solsano.megabank.tools.svgen;

public enum SVType {
    UNKNOWN, TRA, DEL, INS, INV, DUP, CIX, SNP, INDEL;

    public static SVType str2type(String string) {
        if (string.equals("SNP")) {
            return SNP;
        } else if (string.equals("TRA")) {
            return TRA;
        } else if (string.equals("DEL")) {
            return DEL;
        } else if (string.equals("INS")) {
            return INS;
        } else if (string.equals("INV")) {
            return INV;
        } else if (string.equals("DUP")) {
            return DUP;
        } else if (string.equals("DEL")) {
            return DEL;
        } else if (string.equals("CIX")) {
            return CIX;
        } else if (string.equals("INDEL")) {
            return INDEL;
        } else {
            return UNKNOWN;
        }
    }
}
