/*
 * Character helpers for quality and base handling.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

public class bq_util {
    /**
     * Only the low 8 bits are kept and decoded as UTF-8, so values from 0 to 127 give their ASCII
     * character; 63 gives '?'.
     */
    public static char intToChar(int i) {
        char ret = '0';
        byte b[] = new byte[1];
        b[0] = (byte) i;
        try {
            ret = (new String(b, "UTF-8")).charAt(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Case-insensitive match, so 'a' and 'A' count as equal.
     */
    public static boolean checkTruth(char r, char s) {
        if (Character.toUpperCase(s) == Character.toUpperCase(r)) {
            return true;
        }
        else {
            return false;
        }
    }
}
