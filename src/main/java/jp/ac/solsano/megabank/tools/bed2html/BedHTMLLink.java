/*
 * Renders one anchor with linktext as its href and message as its text, or an empty string when
 * either value is null.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTMLLink{
	private String message=null;
	private String linktext=null;

	public BedHTMLLink(String message,String linktext){
		this.message=message;
		this.linktext=linktext;
	}

	public String toString(){
		String s="";
		if(message!=null && linktext!=null){
			s+="<a href=\"";
			s+=linktext;
			s+="\">";
			s+=message;
			s+="</a>";
		}
		return s;
	}
}
