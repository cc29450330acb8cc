/*
 * Base for read records that keeps the eleven mandatory SAM columns plus the optional tags as
 * strings. Accessors past the end of Seq or Qual return 'y' rather than throwing. getAll joins the
 * columns back into one tab-separated SAM line, and toComplement swaps bases in place.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

public abstract class __Fragment {
    public String Qual;
    public String Seq;
    public String Qname;
    public String Flag;
    public String Rname;
    public String Pos;
    public String Mapq;
    public String Cigar;
    public String MRNM;
    public String Isize;
    public String Mpos;
    public String Opt;

    public __Fragment() {
    }

    /**
     * The parameter order differs from SAM column order, with Qual and Seq first and Isize before
     * Mpos; subclasses map their arguments onto it.
     */
    public __Fragment(String rQual, String rSeq, String rQname,
            String rFlag, String rRname, String rPos,
            String rMapq, String rCigar, String rMRNM,
            String rIsize, String rMpos, String rOpt) {
        Qual = new String(rQual);
        Qname = new String(rQname);
        Flag = new String(rFlag);
        Rname = new String(rRname);
        Pos = new String(rPos);
        Mapq = new String(rMapq);
        Cigar = new String(rCigar);
        MRNM = new String(rMRNM);
        Isize = new String(rIsize);
        Mpos = new String(rMpos);
        Opt = new String(rOpt);
        Seq = new String(rSeq);
    }
    public char getQual(int rPos) {
        if (rPos >= Qual.length()) {
            return 'y';
        }
        return Qual.charAt(rPos);
    }
    public char getSeq(int rPos) {
        if (rPos >= Seq.length()) {
            return 'y';
        }
        return Seq.charAt(rPos);
    }
    public String getAll() {
        // An empty Opt leaves off the trailing tab, so a record with no tags keeps exactly eleven
        // columns.
        if (Opt.length() == 0) {
            return Qname + "\t" + Flag + "\t" + Rname + "\t" + Pos + "\t" + Mapq + "\t" + Cigar + "\t" + MRNM + "\t" + Mpos + "\t" +Isize + "\t" + Seq + "\t" + Qual;
        }
        else {
            return Qname + "\t" + Flag + "\t" + Rname + "\t" + Pos + "\t" + Mapq + "\t" + Cigar + "\t" + MRNM + "\t" + Mpos + "\t" +Isize + "\t" + Seq + "\t" + Qual + "\t" + Opt;
        }
    }
    public void setQual(String s) {
        Qual = new String(s);
    }
    public void setSeq(String s) {
        Seq = new String(s);
    }

    /**
     * Complements in place without reversing, so callers reverse separately. Lower-case bases come
     * out upper-case, and any other character such as N is left as is: "acgN" becomes "TGCN".
     */
    public static void toComplement(StringBuffer str) {
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
            case 'A':
            case 'a':
                str.setCharAt(i,'T');
                break;
            case 'T':
            case 't':
                str.setCharAt(i,'A');
                break;
            case 'G':
            case 'g':
                str.setCharAt(i,'C');
                break;
            case 'C':
            case 'c':
                str.setCharAt(i,'G');
                break;
            default:
            }
        }
    }
}
