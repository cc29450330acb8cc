package jp.ac.solsano.megabank.tools.bed2html;

/**
 * One transcript accession of an annotation and the URL of its sequence.
 */
public class BedHTMLAccession{
	private String accession;
	private String url;
	public BedHTMLAccession(){
	}
	public BedHTMLAccession(String accession,String url){
		this.accession=accession;
		this.url=url;
	}
	public String getAccession(){
		return accession;
	}
	public void setAccession(String accession){
		this.accession=accession;
	}
	public String getURL(){
		return url;
	}
	public void setURL(String url){
		this.url=url;
	}
}
