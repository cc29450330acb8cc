/*
 * Counts, for each BED interval, the VCF records with exactly one heterozygous genotype and those
 * with none, and writes one tab-separated line per interval. The intervals and the VCF records are
 * walked together in a single pass. Both must therefore be sorted by position within a chromosome
 * and by the chromosome order that compareChr defines. A window is written once a record passes
 * its end or its chromosome, and any windows left at the end of the VCF are written too.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;

import jp.ac.solsano.megabank.tools.bed.BedData;
import jp.ac.solsano.megabank.tools.bed.BedReader2;

import org.broad.tribble.AbstractFeatureReader;
import org.broad.tribble.CloseableTribbleIterator;
import org.broad.tribble.FeatureReader;
import org.broadinstitute.variant.vcf.VCFCodec;
import org.broadinstitute.variant.vcf.VCFHeader;
import org.broadinstitute.variant.variantcontext.VariantContext;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VCFHeteroIntervalCounter {
	public final static String DEFAULT_INTERVAL = "/home/user/data/depth/chr10_10000.bed.gz";
	public final static String DEFAULT_OUTPUT_FILE = "stdout"; // default output file
    public final static String APPNAME = "VCFHeteroIntervalCouter";
    static final boolean DEFAULT_DEBUG_FLAG = false;

    @Argument(index=0, metaVar="CMD", required=true, usage="main command: index search")
    private String command = "count";
    @Option(name="--input", usage="input VCF file: default stdin")
    private String inputVCFFile ="stdin";
    @Option(name="--output", usage="save the output file as BED File default:stdout")
    private String saveFile = "stdout";
    @Option(name="--interval", usage="interval file default:" + DEFAULT_INTERVAL)
    private String interval = DEFAULT_INTERVAL;
    @Option(name="--debug", usage="enable debug mode:" + DEFAULT_DEBUG_FLAG)
    private boolean debug = DEFAULT_DEBUG_FLAG;
	
    public static void main(String[] args) throws IOException {
        VCFHeteroIntervalCounter app = new VCFHeteroIntervalCounter();

        CmdLineParser args_parser = new CmdLineParser(app);
        try {
            args_parser.parseArgument(args);
        } catch(CmdLineException e) {
            System.err.println(e.getMessage());
           System.err.println("Example: java VCFHeteroIntervalCouter count --input <VCF> --output <BED>");
            args_parser.printUsage(System.out);
            return;
        }
		
        // Messages go to stderr, so the default standard output holds the BED result alone.
        app.printConfig();
        System.err.println(APPNAME + ":start " + new Date());        
        app.run();
        System.err.println(APPNAME + ":end   " + new Date());
     }       

    public void printConfig()
    {
        System.err.println("command:" + command);
       System.err.println("input:" + inputVCFFile);
      System.err.println("output:" + saveFile);
       System.err.println("interval:" + interval);
   }

    public void run() throws IOException {
    	
    	
    	
    	BedReader2 bedReader = new BedReader2(interval);
		
		VCFCodec vcfCodec = new VCFCodec();
		boolean requireIndex = false;
		@SuppressWarnings("unchecked")
		FeatureReader<VariantContext> reader = AbstractFeatureReader.getFeatureReader(inputVCFFile, vcfCodec, requireIndex );
		VCFHeader header = (VCFHeader) reader.getHeader();
		
		Iterator<BedData> itr = bedReader.iterator();
		BedData bedData = null;
        if(itr.hasNext()) {
        	bedData = itr.next();
        }
        // With no interval at all, nothing is written, not even an empty standard output.
        if(bedData == null) {        	
        	return;
        }
        
		BufferedWriter stdWriter;
        // The name stdout selects standard output; any other value is a path that is created or
        // overwritten.
        if ("stdout".equals(saveFile)) {
        	stdWriter = new BufferedWriter(new OutputStreamWriter(System.out)); 
        } else {
        	stdWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(saveFile))));
        }
		
		int current_start_pos = bedData.getStart();
		int current_end_pos = bedData.getEnd(); 
		String current_chr = bedData.getChr();
		int het_count = 0;
		int homo_count = 0;
		
		CloseableTribbleIterator<VariantContext> iterator = reader.iterator();
		
		while (true) {
			// After the last record vc is null, and every window left is written.
			VariantContext vc = iterator.hasNext() ? iterator.next() : null;

			// getHetCount counts the heterozygous genotypes over the record's samples; -1 marks
			// the end of input.
			int ans = vc == null ? -1 : vc.getHetCount();
			String chr = vc == null ? null : vc.getChr();
			int pos = vc == null ? 0 : vc.getStart();

			if (debug) System.err.println("ans:" + ans + " chr:"+ chr + " pos:"+ pos);
			
			// Windows that end at or before the record, or lie on a chromosome that sorts before
			// it, are written with their counts and the next one is loaded.
			while (bedData != null && (vc == null || (current_chr.equals(chr) ? pos >= current_end_pos
					: !compareChr(current_chr, chr)))) {
				outputLine(stdWriter, het_count, homo_count, current_chr,
						current_start_pos, current_end_pos);
				het_count = 0;
				homo_count = 0;
				//次のinterval
				bedData = itr.hasNext() ? itr.next() : null;
				if (bedData != null) {
					current_chr = bedData.getChr();
					current_start_pos = bedData.getStart();
					current_end_pos = bedData.getEnd();
				}
			}
			if (vc == null || bedData == null) {
				break;
			}
			// The record counts only inside the window (start <= POS < end); a record before it
			// or on a chromosome that sorts before it is passed over.
			if (current_chr.equals(chr) && pos >= current_start_pos) {//chr合っている場合のみカウントする
				// Records with two or more heterozygous genotypes fall into neither count.
				if(ans ==1) { // 添字範囲内のみ、HeteroCountをする
					het_count++;//Hetをカウントする
				}
				if(ans ==0) { // 添字範囲内のみ、HomoCountをする
					homo_count++;//Homoをカウントする
				}
			}
		}
		// Closing flushes the buffered lines; with stdout it closes System.out as well.
		stdWriter.close();
		reader.close();
	}

	/**
	 * Returns true when current_chr sorts after chr. chrM and MtDNA_Asia_D1 are treated as chrZ,
	 * then a leading chr is dropped; two numbers compare by value and anything else compares as a
	 * string. Examples: chr10 is after chr9 since 10 - 9 > 0, chrX is after chr2 since X sorts
	 * after 2 as text, chr10 is before chrX since 1 sorts before X, and chrM is after chrX since Z
	 * sorts after X.
	 */
	private boolean compareChr(String current_chr, String chr) {
		if(current_chr.equals("chrM")) current_chr = "chrZ";
		if(chr.equals("chrM")) chr = "chrZ";			
		if(current_chr.equals("MtDNA_Asia_D1")) current_chr = "chrZ";
		if(chr.equals("MtDNA_Asia_D1")) chr = "chrZ";			
		String current_chr_format = current_chr.replaceFirst("chr", "");
		String chr_format = chr.replaceFirst("chr", "");
		Integer current_chr_int = null;
		Integer chr_int = null;
		// If either name is not a number, the string comparison below is used.
		try {
			current_chr_int = Integer.parseInt(current_chr_format);
			chr_int = Integer.parseInt(chr_format);
		} catch (NumberFormatException ex) {
			// not number
		}
		if (current_chr_int != null && chr_int != null) { 
			// number check
			return ((current_chr_int.intValue() - chr_int.intValue()) > 0);					
		} else {
			// not number check
			return (current_chr_format.compareTo(chr_format) > 0);
		}
	}

	private void outputLine(BufferedWriter stdWriter, int het_count, int homo_count, String chr,
			int current_start_pos, int current_end_pos) throws IOException {
		// With no counted record the ratio is 0.0 / 0, which is written as NaN.
		double hetero_ratio = (double)het_count / (het_count + homo_count);
		// Columns are chr, start, end, het count, homo count, their sum and the het ratio.
		stdWriter.write(chr 
				+ "\t" + current_start_pos
				+ "\t" + current_end_pos 
				+ "\t" + het_count 
				+ "\t" + homo_count 
				+ "\t" + (het_count + homo_count) 
				+ "\t" + hetero_ratio + "\n");
	}

}
