/*
 * Compares a pileup against a list of known variant sites and writes per-position base counts. run
 * first loads chromosome-plus-position keys from the VCF into knownSNP, then reads the pileup,
 * adding one entry per line to the parallel vectors total, error and isSNP, and last writes them
 * out. loadvcf must come before loadPileup because each pileup line's flag is looked up in
 * knownSNP. Each stage catches and prints its own exceptions, so after a failure the next stage
 * still runs on whatever was read up to that point.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.locus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class Locus {
	private String infile;
	private String outfile;
	private String vcf;
	private Vector<Long> error;
	private Vector<Long> total;
	private Vector<Boolean> isSNP;
	private HashSet<String> knownSNP;
	public Locus(String _infile, String _outfile, String _vcf) {
		infile = _infile;
		outfile = _outfile;
		vcf = _vcf;
    	knownSNP = new HashSet<String>();
		error = new Vector<Long>();
		total = new Vector<Long>();
		isSNP = new Vector<Boolean>();
	}
	public void run(){
		loadvcf();
		loadPileup();
		pushData();
	}
	private void loadvcf() {
		String vline = "";
		try {
				System.err.println("begin to read vcf...22:16");
				// vcfファイル読み込み準備
				FileReader vfr = new FileReader(vcf);
				BufferedReader vbr = new BufferedReader(vfr);
				StringTokenizer stt = null;
				// Twelve slots are allocated, but j stops growing at 6, so every token from the
				// seventh onward overwrites vparts[6]; only columns 0 and 1 are used afterwards.
				String[] vparts = new String[12];
				// dbsnp情報毎にループ
				while ((vline = vbr.readLine()) != null) {
					// dbsnp情報行を読み込み
					if(vline.indexOf("#") !=0 ){
						// Reached only for lines that do not start with '#', i.e. data lines
						// rather than VCF header lines.
						stt = new StringTokenizer(vline, "\t");
						int j = 0;
						// １行読み込み～タブ単位でストリームを取得
						while (stt.hasMoreTokens()) {
							vparts[j] = stt.nextToken();
							if(j<6)	
							j++;
						}
						// Columns 2 to 6 are cleared, and only the first two form the key:
						// chromosome and position joined with no separator, e.g. "chr1" and "100"
						// give "chr1100". loadPileup builds its keys the same way, and the set
						// keeps a repeated site only once.
						vparts[2] = null;
						vparts[3] = null;
						vparts[4] = null;
						vparts[5] = null;
						vparts[6] = null;
						/*
						 * 重複した行を二重登録しないための処理
						 */
						knownSNP.add(vparts[0]+vparts[1]);
						vline = null;
					}
				}
				System.err.print("known SNP size:"+knownSNP.size());
		} catch (Exception e) {
			//個別のdbsnp情報行
			System.err.println(vline);
			e.printStackTrace();
		}
	}
	/**
	 * Writes outfile plus ".out" as four lines of comma-terminated values. The first two lines
	 * hold the totals and the errors of every position, and the last two hold them for known-SNP
	 * positions only. The last line has no newline. Index i refers to the same pileup line in all
	 * three vectors.
	 */
	private void pushData() {
        	try{
        		FileWriter filewriter = new FileWriter(outfile+".out");
        		for(int i=0;i<isSNP.size();i++){
        			filewriter.write(Long.toString(total.get(i).longValue()));
        			filewriter.write(",");
        		}
        		filewriter.write("\n");
        		for(int i=0;i<isSNP.size();i++){
        			filewriter.write(Long.toString(error.get(i).longValue()));
        			filewriter.write(",");
        		}
        		filewriter.write("\n");
        		for(int i=0;i<isSNP.size();i++){
        			if(isSNP.get(i) == true){
            			filewriter.write(Long.toString(total.get(i).longValue()));
            			filewriter.write(",");        				
        			}
        		}
        		filewriter.write("\n");
        		for(int i=0;i<isSNP.size();i++){
        			if(isSNP.get(i) == true){
            			filewriter.write(Long.toString(error.get(i).longValue()));
            			filewriter.write(",");        				
        			}
        		}
        	filewriter.close();
        	}catch(Exception e){
			 e.printStackTrace();
			}
	}
	/**
	 * Reads a tab-separated pileup in which column 0 is the chromosome, 1 the position, 2 the
	 * reference base and 4 the read bases. For each line it counts the read bases (total) and
	 * those that differ from the reference (error).
	 */
	private void loadPileup() {
		try {
			FileReader fr = new FileReader(infile);
			BufferedReader br = new BufferedReader(fr);
			StringTokenizer stt = null;
			String[] parts = new String[6];
			String line;
			while ((line = br.readLine()) != null) {
				stt = new StringTokenizer(line, "\t");
				int j = 0;
				// Columns past the sixth are not used.
				while (stt.hasMoreTokens() && j < parts.length) {
					parts[j] = stt.nextToken();
					j++;
				}
				long loci_total = 0;
				long loci_error = 0;
				// pileupの記号を除いた塩基を数え，参照塩基と異なるものをエラーとして数える
				for (int i = 0; i < parts[4].length(); i++) {
					char c = parts[4].charAt(i);
					// '^' is followed by the read's mapping quality, and '+' or '-' by the indel's
					// length and its bases; none of these are bases of this position.
					if (c == '^') {
						// This increment plus the loop's own step passes over '^' and the
						// mapping-quality character after it.
						i++;
						continue;
					}
					if (c == '+' || c == '-') {
						// For "+2AG" with i at '+', k stops at 'A' (i+2) and the length is 2, so i
						// becomes i+3; the loop's i++ then lands just past 'G'.
						int k = i + 1;
						while (k < parts[4].length() && Character.isDigit(parts[4].charAt(k))) {
							k++;
						}
						i = k - 1 + Integer.parseInt(parts[4].substring(i + 1, k));
						continue;
					}
					if (c != '*' && c != '!' && c != '^' && c != '+' && c != '-' && c != '$') {
						loci_total++;
						// '.' and ',' mark a match on the forward and reverse strands; any other
						// base that is not equal to the first character of column 2 counts as an
						// error.
						if (c != parts[2].charAt(0) && c != '.' && c != ',') {
							loci_error++;
						}
					}
				}
				total.add(loci_total);
				error.add(loci_error);
				// The key has the same form as in loadvcf, so a position is flagged only if its
				// chromosome-plus-position string appeared in the VCF.
				if (knownSNP.contains(parts[0] + parts[1])) {
					isSNP.add(Boolean.TRUE);
				} else {
					isSNP.add(Boolean.FALSE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
