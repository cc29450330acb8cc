/*
 * Shared constants: Phred offset 33 (so '!' is quality 0), base indices G=0 C=1 A=2 T=3, and the
 * read length that -l may change.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

public class Const {
    // For Fragment
    public static final int QualOffset = 33;
    public static final int Base_G = 0;
    public static final int Base_C = 1;
    public static final int Base_A = 2;
    public static final int Base_T = 3;
    public static final int QualityRange = 42;
    public static int ReadLength = 90; // default: 90
}
