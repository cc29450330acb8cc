/*
 * Holds the annotation for one interval end (gene, transcript accessions, exon and sequence),
 * parsed from an "annotation;sequence" string, and renders the gene and transcripts as HTML links.
 * parse either fills every field with N/A, or splits the annotation into gene, transcript list and
 * exon. The transcripts are separated by '!', and each holds an accession and a path after '%'.
 * The link getters escape each value they insert. getLink2Transcript needs parse to have run,
 * since no setter fills the accessions.
 */
package jp.ac.solsano.megabank.tools.bed2html;

public class BedHTMLAnnotation{
	private String gene;
	private BedHTMLAccession[] accessions;
	private String exon;

	private String sequence;

	public String getGene(){
		return gene;
	}

	public String getLink2Gene(){
		String str="";
		// The N/A placeholder is returned as plain text with no link.
		if(gene.equals("N/A")){
			str=gene;
		}else{
			str="<a href=\"http://localhost:60151/goto?locus=";
			str+=escape(gene);
			str+="\" title=\"check with IGV\">";
			str+=escape(gene);
			str+="</a>";
		}

		return str;
	}

	public void setGene(String gene){
		this.gene=gene;
	}

	public String getLink2Transcript(){
		String str="";
		// Output for all accessions is joined with no separator; each real one gets an IGV link,
		// an NCBI link and a link to its stored path.
		for(BedHTMLAccession accession:accessions){
			if(accession.getAccession().equals("N/A")){
				str+="N/A";
			}else{
				str+="<a href=\"http://localhost:60151/goto?locus=";
				str+=escape(accession.getAccession());
				str+="\" title=\"check with IGV\">";
				str+=escape(accession.getAccession());
				str+="</a>";
				str+=link2NCBI(accession.getAccession());
				str+="<a href=\"";
				str+=escape(accession.getURL());
				str+="\" title=\"check with UCSC\"/>,(UCSC) </a>";
			}
		}

		return str;
	}

	public String getExon(){
		return exon;
	}

	public void setExon(String exon){
		this.exon=exon;
	}

	public String getSequence(){
		return sequence;
	}

	public void setSequence(String sequence){
		this.sequence=sequence;
	}

	public void parse(String s){
		// s is "annotation;sequence".
		// if ispan or ospan, Annotation is "N/A" not ENSEMBL-info (gene((Transcript/exon))variantType).
		//
		String[] parts=s.split(";");

		// Both branches need text after ';'; a string without it throws
		// ArrayIndexOutOfBoundsException at parts[1].
		if(parts[0].equals("N/A")){
			gene="N/A";
			accessions=new BedHTMLAccession[1];
			accessions[0]=new BedHTMLAccession("N/A","N/A");
			exon="N/A";

			sequence=parts[1];
		}else{

			String[] anno=parse_sub(parts[0]);
			gene=anno[0];
			accessions=parse_accession(anno[1]);
			exon=anno[2];
			sequence=parts[1];
		}
	}

	/**
	 * Splits "gene(transcripts)exon" at the first '(' and the last ')', since the transcripts hold
	 * parentheses of their own; e.g. "G(T1(1)!T2)Exon3" gives "G", "T1(1)!T2" and "Exon3". A
	 * missing '(' or ')' throws.
	 */
	private String[] parse_sub(String s){
		String[] parts=new String[3];
		int x=s.indexOf('(');
		parts[0]=s.substring(0,x);
		String s2=s.substring(x+1);
		x=s2.lastIndexOf(')');
		parts[1]=s2.substring(0,x);
		parts[2]=s2.substring(x+1);

		return parts;
	}

	private BedHTMLAccession[] parse_accession(String s){
		// ex
		// NR_024540(1)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa!NM_005257(2)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa!GeneID:7016(1)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa.annotation
		// [NR_024540(1)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa]
		// [NM_005257(2)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa]
		// [GeneID:7016(1)%genome_ucsc_v3.0/ref_hg18_chr1_10001_20000.fa.annotation]

		String[] parts=s.split("!");

		BedHTMLAccession[] accessions=new BedHTMLAccession[parts.length];

		for(int i=0;i< accessions.length;i++){
			accessions[i]=new BedHTMLAccession();
			if(parts[i].equals("N/A")){
				accessions[i].setAccession("N/A");
				accessions[i].setURL("N/A");
			}else{
				// Each entry must contain '%'; e.g. "NM_1(2)%path.fa" gives accession "NM_1(2)"
				// and URL "path.fa", and text after a second '%' is dropped.
				String[] sub_parts=parts[i].split("%");
				accessions[i].setAccession(sub_parts[0]);
				accessions[i].setURL(sub_parts[1]);
			}
		}

		return accessions;
	}

	/**
	 * This is a substring test, so any text mentioning Exon, Intron or N/A counts, e.g. a column
	 * "N/A;N/A;A;C".
	 */
	public static boolean isIncludeAnnotation(String s){
		int x=s.indexOf("Exon");
		int y=s.indexOf("Intron");
		int z=s.indexOf("N/A");

		if(x<0 && y<0 && z<0)
			return false;
		else
			return true;
	}

	private String link2NCBI(String str){
		String s="<a href=\"http://www.ncbi.nlm.nih.gov/nuccore/";
		s+=escape(str);
		s+="\" title=\"check with NCBI\">,(NCBI)";
		s+="</a>";

		return s;
	}

	/**
	 * String.valueOf turns null into the text "null" instead of failing; the five characters
	 * special in HTML text and quoted attributes become entities.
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
