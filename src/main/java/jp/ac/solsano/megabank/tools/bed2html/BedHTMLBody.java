/*
 * Renders the page body: the BED file name as a level-one heading, the two links as level-two
 * headings, then the table. Every setter must run before toString, because the links and the table
 * are dereferenced directly.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTMLBody{
	private String bed_file_name;
	private BedHTMLLink igv_servlet;
	private BedHTMLLink download_file;

	private BedHTMLTable table;

	public void setBedFileName(String bed_file_name){
		this.bed_file_name=bed_file_name;
	}

	public void setIGVServlet(BedHTMLLink igv_servlet){
		this.igv_servlet=igv_servlet;
	}

	public void setDownloadFile(BedHTMLLink download_file){
		this.download_file=download_file;
	}

	public void setHTMLTable(BedHTMLTable table){
		this.table=table;
	}
	public String toString(){
		String str=("<BODY>\n"+
				"<h1>\n"+bed_file_name+"</h1>\n"+
				"<h2>"+igv_servlet.toString()+"</h2>\n"+
				"<h2>"+download_file.toString()+"</h2>\n"+
				table.toString()+
				"</BODY>\n");
		return str;
	}
}
