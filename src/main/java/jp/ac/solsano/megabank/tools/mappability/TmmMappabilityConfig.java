/*
 * Holds the run settings (FASTA name, read length, BAM name, verbose and debug flags) in one
 * eagerly created instance shared through getInstance. Fields stay null, 0 or false until set, and
 * classes that copy them in field initializers see only the values set before they are
 * constructed.
 */
package jp.ac.solsano.megabank.tools.mappability;

public class TmmMappabilityConfig {
	private String fasta_file_name;
	private int readlen;
	private String bam_file_name;
	private boolean verbose;
	private boolean debug;

	private static final TmmMappabilityConfig instance = new TmmMappabilityConfig();
	private TmmMappabilityConfig(){
	}
	public static TmmMappabilityConfig getInstance(){
		return instance;
	}

	public String getFastaFileName(){
		return fasta_file_name;
	}
	public void setFastaFileName( String fasta_file_name ){
		this.fasta_file_name = fasta_file_name;
	}

	public int getReadlen(){
		return readlen;
	}
	public void setReadlen( int readlen ){
		this.readlen = readlen;
	}

	public String getBamFileName(){
		return bam_file_name;
	}
	public void setBamFileName( String bam_file_name ){
		this.bam_file_name = bam_file_name;
	}
	
	public boolean getVerbose(){
		return verbose;
	}
	public void setVerbose(boolean verbose){
		this.verbose = verbose;
	}
	public boolean getDebug(){
		return debug;
	}
	public void setDebug(boolean debug){
		this.debug = debug;
	}
}
