package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

/**
 * template DNA
 * 
 */
public class TemplateData {

	Logger logger = Logger.getLogger("TemplateData");

	// bed-format
	//chromosome start end
	private String name; // name
	private int chromosome_start;
	private int chromosome_end;
	private int start; // sonicate start location on template
	private int end; // sonicate end location on template
	private byte[] bases; // (variant) bases sequence

	private boolean isReversed;
	
	private final String str_p5 = "GATCGGAAGAGCGGTTCAGCAGGAATGCCGAG";
	private final String str_p7 = "ACACTCTTTCCCTACACGACGCTCTTCCGATCT";
	
	private final String str_adapter1 = "AATGATACGGCGACCACCGAGATCTACACTCTTTCCCTACACGACGCTCTTCCGATCT";
	private final String str_adapter2 = "CAAGCAGAAGACGGCATACGAGATCGGTCTCGGCATTCCTGCTGAACCGCTCTTCCGATCT";

	private byte[] p5 = str_p5.getBytes();
	private byte[] p7 = str_p7.getBytes();
	private byte[] adapter1 = str_adapter1.getBytes();
	private byte[] adapter2 = str_adapter2.getBytes();
	
	public TemplateData(){
		isReversed = false;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getChromosomeStart() {
		return chromosome_start;
	}

	public void setChromosomeStart(int chromosome_start) {
		this.chromosome_start = chromosome_start;
	}
	
	public int getChromosomeEnd() {
		return chromosome_end;
	}

	public void setChromosomeEnd(int chromosome_end) {
		this.chromosome_end = chromosome_end;
	}
	
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * return template sequence bases
	 * @return bases
	 */
	public byte[] getBases() {
		return bases;
	}

	public void setBases(byte[] bases) {
		this.bases = bases;
	}
	
	public boolean isReversed() {
		return isReversed;
	}

	/**
	 * Setter for the reversed flag; it shares its name with the getter.
	 */
	public void isReversed(boolean b) {
		this.isReversed = b;
	}

	/**
	 * Generate PairedEnd Left sequence of input template.(5'side)
	 * @param length Paired-End length
	 * @return PairedEndData
	 */
	public PairedEndData getLeftPairedEnd(int length){

		// Build p7 followed by adapter2 and pass it through Dna.reverse, so a template shorter
		// than the read length runs on into adapter bases.
		byte[] ad2= concat(p7,adapter2);
		byte[] ad2compl = Dna.reverse(ad2);
		
		// The template bases come first, so the left read starts at the template's first base.
		byte[] left_seq = concat(bases,ad2compl);

		PairedEndData p = new PairedEndData();
		p.setName(name);
		p.setChromosomeStart(chromosome_start);
		p.setChromosomeEnd(chromosome_end);
		p.setTemplateStart(start);
		p.setTemplateEnd(end);
		// Keeps indices 0..length-1, for example 0..99 when length is 100. A length of 0 or less
		// makes copyRange log an error and return null.
		p.setBases(copyRange(left_seq,0,length-1)); // length を残す
		p.isReversed(isReversed);
		return p;

	}

	/**
	 * Generate PairedEnd Right sequence of input template.(3' side)
	 * @param length
	 * @return PairedEndData
	 */
	public PairedEndData getRightPairedEnd(int length){

		// Mirror of the left read: p5 followed by adapter1, passed through Dna.reverse and
		// appended.
		byte[] ad1= concat(p5,adapter1);
		byte[] ad1compl = Dna.reverse(ad1);
		
		// The right read starts from Dna.reverse of the template, so it begins at the template's
		// other end.
		byte[] right_seq = concat(Dna.reverse(bases),ad1compl);
		
		PairedEndData p = new PairedEndData();
		p.setName(name);
		p.setChromosomeStart(chromosome_start);
		p.setChromosomeEnd(chromosome_end);
		p.setTemplateStart(start);
		p.setTemplateEnd(end);
		p.setBases(copyRange(right_seq,0,length-1)); // length を残す
		p.isReversed(isReversed);
		return p;
	}
	

	
	/**
	 * byte[] a and byte[] b concat a -> b one byte[]
	 * @param a
	 * @param b
	 * @return
	 */
	private byte[] concat(byte[] a,byte[] b){
		// Result holds all of a, then all of b; neither input is modified.
		int length=a.length+b.length;
		byte[] x = new byte[length];

		int x_ptr=0;
		for(int i=0;i<a.length;i++) x[x_ptr++]=a[i];
		for(int i=0;i<b.length;i++) x[x_ptr++]=b[i];
		return x;
	}
	
	/**
	 * copy byte[] a range from start to end.
	 * @param a
	 * @param start
	 * @param end
	 * @return
	 */
	private byte[] copyRange(byte[] a,int start,int end) {
		int x_ptr= 0;
		// Range is inclusive at both ends, so start 0 and end 99 give 100 bytes. Zero or negative
		// length logs and returns null.
		int length = end -start+1;
		if(length<=0){
			logger.error("invalid parameter");
			return null;
		}
		
		byte[] x = new byte[length];
		
		for(int i=0;i<length;i++) x[x_ptr++]=a[start+i];
		return x;
	}
	

	
}
