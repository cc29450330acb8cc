/*
 * Emits a fixed HEAD element whose only content is an inline style sheet setting the body font,
 * full-width tables and a styled block for the element with id formwrap.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTMLHead{
	String style="<style type='text/css'>"+
	"#formwrap { line-height: 2em;"+
		"background: #eef;"+
	    "margin: 10px;"+
	    "padding: 10px;"+
	    "height: 130px;"+
	    "text-align: center;"+
	"}"+
	"body { font-family: \"Lucida Grande\", \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;"+
	    "     font-size: 14px;"+
	"    }"+
	" \n"+
	"table {"+
	    " width:100%;"+
	"} "+
	"</style>";

	public String toString(){
		String str="<HEAD>\n"+style+"</HEAD>\n";
		return str;
	}
}
