/*
 * Renders one table cell, choosing its form from flags set by its row: a header cell, a plain
 * cell, a cell linking chromosome:content to IGV, or, in annotated rows, one of several cells
 * across successive calls. In annotated rows toString is stateful: number_called counts the calls,
 * so the row can call it five times to lay out five lines.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTMLTableData{

	String content;
	String chromosome;
	/**
	 * Counts toString calls in annotated rows and is never reset, so a sixth call on an annotation
	 * cell returns an empty string.
	 */
	int number_called=0;
	boolean header=false;
	boolean rowIncludeAnnotation=false;
	boolean link2igv=false;

	BedHTMLAnnotation annotation=null;

	public BedHTMLTableData(){
		content=null;
		chromosome=null;

	}

	public void setContent(String content){
		this.content=content;
	}

	public void setChromosome(String chromosome){
		this.chromosome=chromosome;
	}

	public void isHeader(boolean b){
		header=b;
	}

	public boolean isHeader(){
		return header;
	}

	public void setAnnotation(BedHTMLAnnotation annotation){
		this.annotation=annotation;
	}

	public void isRowIncludeAnnotation(boolean b){
		rowIncludeAnnotation=b;
	}

	public void link2igv(boolean b){
		link2igv=b;
	}

	public String toString(){
		String str="";
		if(header){
			str+="<th>"+escape(content)+"</th>";
		}else{
			if(rowIncludeAnnotation){
				if(annotation!=null){
					// Call 0 gives the position link, then calls 1 to 4 give gene, transcripts,
					// exon and sequence, one for each of the row's five rendered lines.
					switch(number_called){
					case 0:
						str+="<td>";
						str+="<a href=\"http://localhost:60151/goto?locus=";
						str+=escape(chromosome+":"+content);
						str+="\" title=\"check with IGV\">";
						str+=escape(content);
						str+="</a>";
						str+="</td>\n";
						break;
					case 1:
						str+="<td>"+annotation.getLink2Gene()+"</td>\n";
						break;
					case 2:
						str+="<td>"+annotation.getLink2Transcript()+"</td>\n";
						break;
					case 3:
						str+="<td>"+escape(annotation.getExon())+"</td>\n";
						break;
					case 4:
						str+="<td>"+escape(annotation.getSequence())+"</td>\n";
						break;
					default:
						break;
					}
					number_called++;
				}else{
					if(number_called==0){
						// A cell without annotation prints once, spanning five rows, and returns
						// empty on the four later calls so the spanned lines stay aligned.
						str+="<td rowspan=\"5\">"+escape(content)+"</td>\n";
						number_called++;
					}else{
						number_called++;
					}
				}
			}else{
				// Outside annotated rows, a link2igv cell links the position as
				// chromosome:content, e.g. "chr1:100".
				if(link2igv){
					str+="<td>";
					str+="<a href=\"http://localhost:60151/goto?locus=";
					str+=escape(chromosome+":"+content);
					str+="\">";
					str+=escape(content);
					str+="</a>";
					str+="</td>\n";
				}else{
					str+="<td>"+escape(content)+"</td>\n";
				}
			}
		}
		return str;
	}

	/**
	 * Same entity escaping as in BedHTMLAnnotation; null becomes the text "null".
	 */
	private static String escape(String s){
		String v=String.valueOf(s);
		StringBuilder sb=new StringBuilder(v.length());
		for(int i=0;i< v.length();i++){
			char c=v.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
