package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * merge heterocount
 *
 */
public class HeteroCountMerge {

    public static final String DEFAULT_OUTPUT_FILE = "stdout";
    public static final String APPNAME = "HeteroCountMerge";
    static final boolean DEFAULT_DEBUG_FLAG = false;

    /**
     * Command
     */
    @Argument(index = 0, metaVar = "CMD", required = true, usage = "main command: merge")
    private String command = "merge";

    /**
     * an input list file name
     */
    @Option(name = "--input", usage = "input heterocount list file: default stdin")
    private String inputListFile = "stdin";

    @Option(name = "--output", usage = "save the output file as BED File default:stdout")
    private String saveFile = "stdout";

    /**
     * a debug mode or not
     */
    @Option(name = "--debug", usage = "enable debug mode:false")
    private boolean debug = DEFAULT_DEBUG_FLAG;

    /**
     * Hook method
     * 
     * @param args
     */
    public static void main(String[] args) throws IOException {
        // parse args
        HeteroCountMerge app = new HeteroCountMerge();
        CmdLineParser args_parser = new CmdLineParser(app);
        try {
            args_parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Example: java HeteroCountMerge count --input <VCF> --output <BED>");
            args_parser.printUsage(System.out);
            return;
        }

        app.printConfig();
        System.out.println("HeteroCountMerge:start " + new Date());
        app.run();
        System.out.println("HeteroCountMerge:end   " + new Date());
    }
    
    public void printConfig() {
        System.out.println("command:" + command);
        System.out.println("input:" + inputListFile);
        System.out.println("output:" + saveFile);
    }
    
    /**
     * An Interval set on genome
     */
    class IntervalInfo {
        // a chromosome name
        String chr;
        int start;
        int end;
        List<Integer> heteroList;
        List<Integer> homoList;
        
        IntervalInfo(String chr, int start, int end, int dataSize){
            this.chr   = chr;
            this.start = start;
            this.end   = end;
            this.heteroList = new ArrayList<Integer>();
            this.homoList   = new ArrayList<Integer>();
            
            // Pads with zero pairs for earlier files. An interval first seen in file 2 gets two
            // zero pairs, so its own counts land at index 2.
            for( int i = 0; i < dataSize; i++ ) addData(0, 0);
        }
        
        void addData(int heteroCount, int homoCount) {
            heteroList.add(heteroCount);
            homoList.add(homoCount);
        }

        /**
         * compare with current chromosome and new chromosome.
         * 
         * @param current_chr
         * @param chr
         * @return
         */
        private boolean compareChr(String current_chr, String chr) {
            // special chromosome name support: MtDNA and chrM
            if (current_chr.equals("chrM")) current_chr = "chrZ";
            if (chr.equals("chrM")) chr = "chrZ";
            if (current_chr.equals("MtDNA_Asia_D1")) current_chr = "chrZ";
            if (chr.equals("MtDNA_Asia_D1")) chr = "chrZ";
            
    
            // Remove "chr" from the name
            String current_chr_format = current_chr.replaceFirst("chr", "");
            // Removes only the first "chr", e.g. "chr10" becomes "10"; mitochondrial names have
            // become "Z".
            String chr_format = chr.replaceFirst("chr", "");
    
            // Check the name type
            Integer current_chr_int = null;
            Integer chr_int = null;
            try {
                // Numeric comparison is used only when both names parse. Otherwise both are
                // compared as strings, so "X" and "Z" sort after "10". The result is true when the
                // first name orders after the second, e.g. "chr10" against "chr2" gives 10 - 2 >
                // 0.
                current_chr_int = Integer.parseInt(current_chr_format);
                chr_int = Integer.parseInt(chr_format);
            } catch (java.lang.NumberFormatException ex) {
                // Nothing to do
            }
    
            // check a compare type
            if (current_chr_int != null && chr_int != null) {
                // compare as Integer
                return ((current_chr_int - chr_int) > 0);
            } else {
                // compare as String
                return (current_chr_format.compareTo(chr_format) > 0);
            }
        }
        
        /**
         * True when this interval lies after the given one: a larger start on the same chromosome,
         * else a later chromosome. end is not compared.
         */
        public boolean lessPos(String chr, int start, int end){
            if(this.chr.equals(chr)){
                return (this.start > start);
            }else{
                return compareChr(this.chr, chr);
            }
        }

        /**
         * True when this interval lies before the given one; end is not compared.
         */
        public boolean largePos(String chr, int start, int end){
            if(this.chr.equals(chr)){
                return (this.start < start);
            }else{
                return compareChr(chr, this.chr);
            }
        }

        /**
         * Same chromosome and same start count as equal, whatever the end.
         */
        public boolean equalPos(String chr, int start, int end){
            if(this.chr.equals(chr)){
                return (this.start == start);
            }else{
                return false; 
            }
        }
    }
    
    
    /**
     * interval info
     */
    LinkedList<IntervalInfo> intervalInfoList = new LinkedList<IntervalInfo>();
    
    /**
     * Merges one file into the ordered list in a single forward pass of one ListIterator. File
     * lines must follow the list's order: chromosome by compareChr, then ascending start. Each
     * line needs five tab-separated fields (chr, start, end, hetero, homo); fewer throws. count is
     * this file's index and the number of zero pairs padded into new intervals; an interval that
     * the file lacks gets a zero pair, so every interval holds one pair per file.
     */
    public void importData(String filename, int count) throws IOException {

        File file = new File(filename);
        BufferedReader br = new BufferedReader(new FileReader(file));

        String[] data;              // Line Data with split
        String chr;
        int start;
        int end; 
        int hetero;
        int homo;
        ListIterator<IntervalInfo> itr = intervalInfoList.listIterator();

        IntervalInfo intervalInfo = null;
        IntervalInfo new_intervalInfo = null;
        String str; 
        while ((str = br.readLine()) != null) {
            data  = str.split("\t");
            chr   = data[0];
            start = Integer.parseInt(data[1]);
            end   = Integer.parseInt(data[2]);
            hetero= Integer.parseInt(data[3]);
            homo  = Integer.parseInt(data[4]);
            
            // Intervals before the line are not in this file, so each gets a zero pair.
            intervalInfo = null;
            while( itr.hasNext() ) {
                intervalInfo = itr.next();
                if( !intervalInfo.largePos(chr, start, end) ) break;
                intervalInfo.addData(0, 0);
                intervalInfo = null;
            }
            if( intervalInfo != null && intervalInfo.equalPos(chr, start, end) ) {
                intervalInfo.addData(hetero, homo);
            } else {
                // A new interval goes before the first one after the line, or at the end.
                if( intervalInfo != null ) itr.previous();
                new_intervalInfo = new IntervalInfo( chr, start, end, count);
                new_intervalInfo.addData(hetero, homo);
                itr.add( new_intervalInfo );
            }
        }
        // Intervals after the file's last line are not in this file either.
        while( itr.hasNext() ) itr.next().addData(0, 0);
        br.close();
    }
    
    /**
     * Each list line is "file<TAB>sample". count rises for every line, skipped ones included. For
     * example, valid lines 0 and 2 around a malformed line 1 import as file indices 0 and 2.
     */
    public void run() throws IOException {

        File file = new File( inputListFile );
        BufferedReader br = new BufferedReader(new FileReader(file));
        String[] data;
        String gvcfFile;
        String sampleName;
        String str; 
        
        int count = 0;

        while ((str = br.readLine()) != null) {
            data = str.split("\t");
            if( data.length == 2 ) {
                gvcfFile = data[0];
                sampleName = data[1];
                System.out.println("Now importing file:"+gvcfFile);
                importData( gvcfFile, count);
                System.out.println("Finished to import file:"+gvcfFile);
            }
            count++;
            // Prints the running interval total after each list line.
            dump();
        }
        br.close();
        dump();
    }

    // for debug
    public void dump() {
        int total = intervalInfoList.size();
        System.out.println("total:" + total);
    }
    

}
