/*
 * Holds one simulated read: its source name, chromosome and template coordinates, base and quality
 * bytes, and a strand flag. genFragmentId builds a header string from these fields plus its call
 * arguments, and genQuality fills quality bytes for the current bases. toString then prints a
 * four-line FASTQ-style record, so setBases, genFragmentId and genQuality must run before
 * toString.
 */
package jp.ac.solsano.megabank.tools.svgen;

public class PairedEndData
{
	private String name;
	
	private int chromosome_start;
	private int chromosome_end;

	private int template_start;
	private int template_end;

	private byte[] bases;
	private byte[] quality;
	
	private boolean isReversed = false;
	
	private String fragment_id;
	
	public String getName(){return name;}
	public void setName(String name){this.name = name;}
	
	public int getChromosomeStart(){return chromosome_start;}
	public void setChromosomeStart(int start){this.chromosome_start = start;}

	public int getChromosomeEnd(){return chromosome_end;}
	public void setChromosomeEnd(int end){this.chromosome_end = end;}

	public int getTemplateStart(){return template_start;}
	public void setTemplateStart(int start){this.template_start = start;}

	public int getTemplateEnd(){return template_end;}
	public void setTemplateEnd(int end){this.template_end = end;}
	
	public byte[] getBases(){ return bases;}
	public void setBases(byte[] bases){this.bases = bases;}
	
	public boolean isReversed(){return isReversed;}
	public void isReversed(boolean b){isReversed = b;}
	
	public void genFragmentId(int depth, int para_id, int max_parallel,int index,int read_amount,int index_id)
	{
		String s = "SVGEN_";
				
		s += this.name  + ":" + chromosome_start + "-" + chromosome_end + ":" + depth + "_";
		// The third Po field is the inclusive template length, e.g. start 100 and end 249 give
		// 150.
		s += "Po" + template_start + "-" + template_end + ":"
					+ (template_end - template_start + 1) + "_";
		s += "Pa" + para_id + ":" + max_parallel + "_";
		// The strand mark follows the isReversed flag, "-" when reversed and "+" otherwise.
		s += "St";
		if(isReversed)
			s += "-";
		else
			s += "+";
		s += "_It" + index + ":" + read_amount + "#" + index_id;
		
		fragment_id = s;
	}

	public void genQuality(int quality_score)
	{
		// Reads bases.length, so bases must already be set; the quality array then matches the
		// base count.
		int length = bases.length;
		quality = Dna.getQualityString(quality_score, length);
	}

	private String byteArray2str(byte[] byteArray)
	{
		String s="";
		for(byte b : byteArray)
		{
			// Each byte is cast straight to a char, one per byte, with no charset decoding.
			s += (char)b;
		}
		return s;
	}
	public String toString()
	{
		String s = "@" + fragment_id + "\n" + byteArray2str(bases) + "\n+\n" + byteArray2str(quality) + "\n";
		return s;
	}
}
