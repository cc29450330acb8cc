/*
 * Holds one pileup read as growable buffers of bases, qualities, reference bases and SNP marks,
 * filled one position at a time by the append methods. Reads past the end return 'y' for bases and
 * qualities, and '0' for SNP marks, instead of throwing.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

/// Low Quality Read Mapping: This is a fragment(read) data for pipeup format
public class Fragment_p extends __Fragment {
    /**
     * These buffers hide the String Seq and Qual of __Fragment. Methods declared here use the
     * buffers, while inherited ones such as setQual change the hidden strings.
     */
    public StringBuffer Seq;
    public StringBuffer Ref;
    public StringBuffer Qual;
    public StringBuffer isSNP;
    public boolean useful;
    public boolean isComplement;
    public Fragment_p() {
        Seq = new StringBuffer();
        Qual = new StringBuffer();
        Ref = new StringBuffer();
        isSNP = new StringBuffer();
        useful = true;
        isComplement = false;
    }
    /**
     * Leaves Ref and isSNP unset, so only Seq and Qual can be appended to or reversed after this
     * constructor.
     */
    public Fragment_p(String rSeq, String rQual) { // simple constructure
        Seq = new StringBuffer(rSeq);
        Qual = new StringBuffer(rQual);
        useful = true;
        isComplement = false;
    }
    public char getSeq(int rPos) {
        if (rPos >= Seq.length()) {
            return 'y';
        }
        return Seq.charAt(rPos);
    }
    public char getLastSeq() {
        return Seq.charAt(Seq.length() - 1);
    }
    public char getLastQual() {
        return Qual.charAt(Qual.length() - 1);
    }
    public void appendSeq(char chr) {
        Seq.append(chr);
    }
    public void appendQual(char chr) {
        Qual.append(chr);
    }
    public void appendRef(char chr) {
        Ref.append(chr);
    }
    public char getQual(int rPos) {
        if (rPos >= Qual.length()) {
            return 'y';
        }
        return Qual.charAt(rPos);
    }
    public void appendSNP(char chr) {
        isSNP.append(chr);
    }
    public char getSNP(int rPos) {
        if (rPos >= Qual.length()) {
            return '0';
        }
        return isSNP.charAt(rPos);
    }
    public String getAll() {
        return Qname + "\t" + Flag + "\t" + Rname + "\t" + Pos + "\t" + Mapq + "\t" + Cigar + "\t" + MRNM + "\t" + Mpos + "\t" +Isize + "\t" + Seq + "\t" + Qual + "\t" + Opt;
    }
    /**
     * Reverses all four buffers but complements only the two base buffers. The flag stays set, so
     * a second call restores the original.
     */
    public boolean checkComplement() {
        if (isComplement) {
            Seq.reverse();
            Ref.reverse();
            Qual.reverse();
            isSNP.reverse();
            __Fragment.toComplement(Ref);
            __Fragment.toComplement(Seq);
        }
        return isComplement;
    }
}
