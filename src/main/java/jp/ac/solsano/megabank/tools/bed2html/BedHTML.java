/*
 * Wraps the head and body in an HTML element; both setters must run before toString, which
 * otherwise throws a NullPointerException.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTML{
	private BedHTMLHead head;
	private BedHTMLBody body;

	public void setHTMLHead(BedHTMLHead head){
		this.head=head;
	}

	public void setHTMLBody(BedHTMLBody body){
		this.body=body;
	}

	public String toString(){
		String str=("<HTML>\n"+
				head.toString()+
				body.toString()+
				"</HTML>");
		return str;
	}
}
