/*
 * SAM-record fragment whose constructor takes the twelve columns in file order and reorders them
 * for __Fragment, which puts Qual and Seq first.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

/// For SAM file
public class Fragment_s extends __Fragment {
    public Fragment_s(String rQname, String rFlag, String rRname, String rPos, String rMapq, String rCigar, String rMRNM, String rMpos, String rIsize, String rSeq, String rQual, String rOpt) {
        super(rQual, rSeq, rQname, rFlag, rRname, rPos, rMapq, rCigar, rMRNM, rIsize, rMpos, rOpt);
    }
    public Fragment_s() { // simple constructure
    }
}
