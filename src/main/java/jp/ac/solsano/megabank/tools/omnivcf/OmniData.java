/*
 * Holds one genotyping array call as strings, covering SNP identity, plus-strand alleles, scores
 * and intensities, and turns it into a VCF-style line. setSnp splits the probe's bracketed allele
 * pair. setRef or setRef_by_Alleles then derives the ALT allele and a GT string, either from that
 * pair or from the two plus alleles. The strand, SNP and allele setters must run before either
 * setRef method, because both read those fields. toString and toStringDetail format the result,
 * and the detailed form adds the score and intensity fields.
 */
package jp.ac.solsano.megabank.tools.omnivcf;

import org.apache.log4j.Logger;

public class OmniData{

	/**
	 * Log4j logger named OmniData; setAlt traces its state at debug level, and isOneOfAlleles
	 * reports wrong array lengths as errors.
	 */
	Logger logger = Logger.getLogger("OmniData");

	private String snp_name;
	private String sample_id;
	private String allele1_top;
	private String allele2_top;
	private String gc_score;
	private String sample_name;
	private String sample_group;
	private String sample_index;
	private String snp_index;
	private String snp_aux;
	private String allele1_forward;
	private String allele2_forward;
	private String allele1_design;
	private String allele2_design;
	private String allele1_ab;
	private String allele2_ab;
	private String allele1_plus;
	private String allele2_plus;
	private String chr;
	private String position;
	private String gt_score;
	private String cluster_sep;
	private String snp;
	private String[] snps;
	private String ilmn_strand;
	private String customer_strand;
	private String top_genomic_sequence;
	private String plus_minus_strand;
	public void setGCScore(String gc_score){this.gc_score=gc_score;}
	public String getGCScore(){return gc_score;}
	public void setGTScore(String gt_score){this.gt_score=gt_score;}
	public String getGTScore(){return gt_score;}
	public void setClusterSep(String cluster_sep){this.cluster_sep=cluster_sep;}
	public String getClusterSep(){return cluster_sep;}
	/**
	 * Copy of allele1_plus and allele2_plus kept up to date by their setters; setAlt_by_Alleles
	 * reads only this array.
	 */
	private String[] alleles_plus = new String[2];
	
	private String theta;
	private String r;
	private String x;
	private String y;
	private String x_raw;
	private String y_raw;
	private String b_allele_freq;
	private String log_r_ratio;
	private String cnv_value;
	private String cnv_confidence;
	public void setTheta(String x){theta = x;}
	public String getTheta(){return theta;}
	public void setR(String x){r = x;}
	public String getR(){return r;}
	public void setX(String x){this.x = x;}
	public String getX(){return x;}
	public void setY(String x){y = x;}
	public String getY(){return y;}
	public void setXRaw(String x){x_raw = x;}
	public String getXRaw(){return x_raw;}
	public void setYRaw(String x){y_raw = x;}
	public String getYRaw(){return y_raw;}
	public void setBAF(String x){b_allele_freq = x;}
	public String getBAF(){return b_allele_freq;}
	public void setLogRRatio(String x){log_r_ratio = x;}
	public String getLogRRatio(){return log_r_ratio;}
	public void setCnvValue(String x){cnv_value = x;}
	public String getCnvValue(){return cnv_value;}
	public void setCnvConfidence(String x){cnv_confidence = x;}
	public String getCnvConfidence(){return cnv_confidence;}
	

	private String illumina_name;
	private String ref;
	private String alt;
	private String genotype;
	public String getSnpName(){
		return snp_name;
	}
	public void setSnpName(String snp_name){
		this.snp_name = snp_name;
	}
	public String getSampleId(){
		return sample_id;
	}
	public void setSampleId(String sample_id){
		this.sample_id = sample_id;
	}
	public String getAllele1Plus(){
		return allele1_plus;
	}
	public void setAllele1Plus(String allele1_plus){
		this.allele1_plus = allele1_plus;
		alleles_plus[0] = allele1_plus;
	}
	public String getAllele2Plus(){
		return allele2_plus;
	}
	public void setAllele2Plus(String allele2_plus){
		this.allele2_plus = allele2_plus;
		alleles_plus[1] = allele2_plus;
	}
	public String getChr(){
		return chr;
	}
	public void setChr(String chr){
		this.chr = chr;
	}
	public String getPosition(){
		return position;
	}
	public void setPosition(String position){
		this.position = position;
	}
	public String getSnp(){
		return snp;
	}
	public void setSnp(String snp){
		this.snp = snp;
		// Drops the first and last characters and splits on '/', so "[A/G]" gives {A, G}. A value
		// shorter than two characters makes substring throw.
		String trimmed = snp.substring(1,snp.length()-1);
		snps = trimmed.split("/");
	}
	public String getPlusMinusStrand(){
		return plus_minus_strand;
	}
	public void setPlusMinusStrand(String plus_minus_strand){
		this.plus_minus_strand = plus_minus_strand;
	}
	public String getIlluminaName(){
		return illumina_name;
	}
	public void setIlluminaName(String illumina_name){
		this.illumina_name = illumina_name;
	}
	public String getRef(){
		return ref;
	}
	public void setRef(String ref){
		this.ref=ref;
		// Alt must be derived before the genotype, because setGenotype compares each allele with
		// it.
		setAlt();
		setGenotype();
	}
	public void setRef_by_Alleles(String ref){
		this.ref=ref;
		setAlt_by_Alleles();
		setGenotype3();
	}
	public String getAlt(){
		return alt;
	}
	private void setAlt(){
		logger.debug("setAlt before  chr:" + chr + " position:" + position + " ref:"+ ref + " allele1:" + allele1_plus+" allele2:" + allele2_plus + " snp:" + snp + " " + plus_minus_strand);
		// On the minus strand both probe alleles are complemented: "[A/G]" becomes T and C, so ref
		// C gives alt T.
		if ( plus_minus_strand.equals("-") ) {
			snps[0] = complement(snps[0]);
			snps[1] = complement(snps[1]);
		}
		// If ref is still not in the pair, the pair is flipped again, and the called alleles are
		// flipped as well unless both already fit it. Only the allele fields change; alleles_plus
		// keeps the values as they were set.
		if (!isOneOfAlleles(ref, snps)){
			snps[0] = complement(snps[0]);
			snps[1] = complement(snps[1]);
			if ( !isOneOfAlleles(allele1_plus,snps) || !isOneOfAlleles(allele2_plus,snps) ) {
				allele1_plus = complement(allele1_plus);
				allele2_plus = complement(allele2_plus);
			} 
		}
		if ( snps[0].equals(ref)){
			alt = snps[1]; 
		} else if ( snps[1].equals(ref)){
			alt = snps[0];
		} else {
			// "error" marks a ref that matches neither probe allele after these flips.
			alt = "error";
		}
		logger.debug("setAlt after   chr:" + chr + " position:" + position + " ref:"+ ref + " allele1:" + allele1_plus+" allele2:" + allele2_plus + " snp:" + snps[0] + snps[1]);
	}
	private void setAlt_by_Alleles(){
		// For a homozygous call equal to ref, alt becomes the complement, so A/A with ref A gives
		// alt T.
		if ( alleles_plus[0].equals(alleles_plus[1])){
			if ( ref.equals(alleles_plus[0])){
				alt = complement(ref);
			} else {
				alt = alleles_plus[0];
			}
		} else {
			if ( ref.equals(alleles_plus[0])){
				alt = alleles_plus[1];
			} else if ( ref.equals(alleles_plus[1])) {
				alt = alleles_plus[0];
			} else {
				// Neither allele is ref, so both become alts: ref A with C/G gives "C,G".
				alt = alleles_plus[0] + "," + alleles_plus[1];
			}
		}
	}
	public String getGenotype(){
		return genotype;
	}
	private void setGenotype(){
		// Each allele becomes 0 for ref, 1 for alt and '-' otherwise, so alleles A and G with ref
		// A and alt G give "0/1".
		String left,right;
		if ( allele1_plus.equals(ref)){
			left = "0";
		} else if ( allele1_plus.equals(alt)){
			left = "1";
		} else {
			left = "-";
		}
		if ( allele2_plus.equals(ref)){
			right = "0";
		} else if ( allele2_plus.equals(alt)){
			right = "1";
		} else {
			right = "-";
		}
		genotype = left + "/" + right;
	}
	private void setGenotype3(){
		// A one-character alt reuses setGenotype. Otherwise an allele equal to the first alt
		// becomes 1 and any other non-ref allele becomes 2, so C/G with ref A and alt "C,G" gives
		// "1/2".
		if (alt.length() == 1){
			setGenotype();
		} else {
			String[] alts = alt.split(",");
			String left,right;
			if ( allele1_plus.equals(ref)){
				left = "0";
			} else if ( allele1_plus.equals(alts[0])){
				left = "1";
			} else {
				left = "2";
			}
			if ( allele2_plus.equals(ref)){
				right = "0";
			} else if ( allele2_plus.equals(alts[0])){
				right = "1";
			} else {
				right = "2";
			}
			genotype = left + "/" + right;
		}
	}
	private String complement(String a){
		if ( a.equals("A")) return "T";
		if ( a.equals("T")) return "A";
		if ( a.equals("C")) return "G";
		if ( a.equals("G")) return "C";
		// Any value other than A, C, G or T, including '-', maps to "error".
		return "error";
	}
	public boolean isNoGenotype(){
		if(allele1_plus.equals("-") && allele2_plus.equals("-")){
			return true;
		} else {
			return false;
		}
	}
	public boolean isINDEL(){
		if ( isOneOfAlleles("D" , snps) && isOneOfAlleles("I" , snps)){
			return true;
		} else {
			return false;
		}
	}
	public boolean isMismatchWithRef(){
		if ( isMismatch() && !isOneOfAlleles(ref , snps) ){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * A/T and C/G pairs are their own complements, so the strand flips in setAlt cannot bring a
	 * missing ref into them.
	 */
	private boolean isMismatch(){
		if (isOneOfAlleles("A",snps) && isOneOfAlleles("T",snps)){
			return true;
		}
		if (isOneOfAlleles("C",snps) && isOneOfAlleles("G",snps)){
			return true;
		}
		return false;
	}
	private boolean isOneOfAlleles(String allele, String[] alleles){
		// Only two-element arrays are compared; any other length, such as the result of "[A/C/G]",
		// is logged and treated as no match.
		if (alleles.length == 2){
			if ( allele.equals(alleles[0]) || allele.equals(alleles[1]) ) {
				return true;
			}
		} else {
			logger.error("array of alleles length is " + alleles.length);
		}
		return false;
	}
	public String toString(){
		// Columns follow VCF order: CHROM, POS, ID and REF, then ALT, QUAL and FILTER as '.', INFO
		// with RSID, FORMAT GT and the genotype.
		String s = chr + "\t" + 
			   position + "\t" + 
			   illumina_name + "\t" +
			   ref + "\t" + 
			   getAlt() + "\t" + 
			   ".\t" +
			   ".\t" + 
			   "RSID=" + snp_name + "\t" +
			   "GT" + "\t" + 
			   getGenotype();
		return s;
	}
	public String toStringDetail(){
		// The thirteen FORMAT keys are matched in order by colon-joined values, and a null field
		// prints as "null".
		String s = chr + "\t" + 
			   position + "\t" + 
			   illumina_name + "\t" +
			   ref + "\t" + 
			   getAlt() + "\t" + 
			   ".\t" +
			   ".\t" + 
			   "RSID=" + snp_name + "\t" +
			   "GT:GTS:CLS:GCS:TH:R:X:Y:XR:YR:BAF:LRR:CNV" + "\t" + 
			   getGenotype() + ":" + getGTScore() + ":" + getClusterSep() + ":" + 
			   getGCScore() + ":" + getTheta() + ":" + getR() + ":" + getX() + ":" +
			   getY() + ":" + getXRaw() + ":" + getYRaw() + ":" + getBAF() + ":" + getLogRRatio() + ":" + getCnvValue();
		return s;
	}
}
