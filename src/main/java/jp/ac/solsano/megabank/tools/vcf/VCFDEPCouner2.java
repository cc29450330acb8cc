/*
 * Merges the per-position depth values of every .vcf or .vcf.gz file in a folder into one
 * tab-separated row per position, with mean, deviation and bin counts for each Depth value. run
 * moves each file past its #CHROM header and then works in rounds, where each file settles one
 * record against the position held in StoreDepthInfo. The first record of a round claims that
 * position, and matching records fill their file's slot. Records ahead of it are held back for the
 * next round with the slot left at -1, and records behind it are collected by position. After each
 * round the collected positions are written first, sorted by chromosome claim order and then by
 * position, followed by the claimed position. The seen list in StoreDepthInfo survives init and
 * fixes the chromosome order for both the ahead/behind test and that sort.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VCFDEPCouner2
{
    public static final String DEFAULT_OUTPUT_FILE = "stdout";
    public static final String APPNAME = "VCFHeteroIntervalCouter";
    /**
     * run treats the value as a folder path, including the default "stdin"; a path that is not a
     * folder makes run throw FileNotFoundException.
     */
    @Option(name = "--input", usage = "input VCF folder: default stdin")
    private static String inputVCFFile = "stdin";
    /**
     * The value "stdout" sends rows to System.out; any other value is a file path that FileWriter
     * creates or overwrites.
     */
    @Option(name = "--output", usage = "save the output VCF file default stdout")
    private String outputVCFFile = DEFAULT_OUTPUT_FILE;
    static final boolean DEFAULT_DEBUG_FLAG = false;
    static final String VERSION = "1.0.0";
    
    /**
     * Accepts names ending in ".vcf" or ".vcf.gz", matched case-sensitively; run later opens a
     * name through GZIPInputStream when it ends in "gz".
     */
    static FilenameFilter filter = new FilenameFilter(){
		@Override
		public boolean accept(File dir, String name) {
			if(name.endsWith(".vcf"))
			{
				return (true) ;
			}
			else if(name.endsWith(".vcf.gz")){
				return (true) ;
			}
			return (false) ;
		}};
    /**
     * Keeps the depth values of every input file for one position.
     */
    class StoreDepthInfo{
    	/**
    	 * One row per Depth value, indexed by its ordinal, each with one slot per input file; -1
    	 * in a slot means that file had no record at the claimed position.
    	 */
    	int[][] totalDepthList = new int[VCFRecordHeader.Depth.values().length][];
    	String chr;
    	/**
    	 * The genomic position claimed by same(), not the slot index that addtotalDepth calls pos.
    	 */
    	int pos;
    	/**
    	 * getStatus resets and recounts this for each Depth row as the number of slots that are
    	 * not -1.
    	 */
    	int size;
    	/**
    	 * Chromosomes claimed so far, in the order first claimed.
    	 */
    	List<String> seen = new ArrayList<String>();
    	/**
    	 * Every slot starts at -1, so a file that never writes a slot is skipped by getStatus.
    	 */
    	public StoreDepthInfo(int size) {
    		
    		for(int i = 0;i<VCFRecordHeader.Depth.values().length;i++){
    			totalDepthList[i] = new int[size];
    			Arrays.fill(totalDepthList[i], -1);
    		}
			chr = null;
			pos = 0;
			size = 0;
		}
    	
    	/**
    	 * Here pos is the file's slot index, not a genomic position; the value overwrites whatever
    	 * the slot held.
    	 */
    	public void addtotalDepth(int pos,int depthNum,VCFRecordHeader.Depth depth){
    		this.totalDepthList[depth.ordinal()][pos] = depthNum;
    	}
    	
		/**
		 * The first call after construction or init claims the chromosome and position and returns
		 * true, and later calls return true only for that exact pair. A chromosome enters seen
		 * only when it is claimed, and init leaves seen intact, so seen lists chromosomes in the
		 * order they were first claimed over the whole run.
		 */
		public boolean same(String chr, int pos) {
			if(this.chr == null){
				this.chr = chr;
				this.pos = pos;
				if(!seen.contains(chr)){
					seen.add(chr);
				}
				return(true);
			}
			else if(this.chr.equals(chr) && this.pos == pos){
				return(true);
			}
			else{
				return(false);
			}
		}
		
		public void calculate(){
		}

		/**
		 * Builds chromosome and position, then seven columns for each Depth value: mean,
		 * deviation, and counts below 5, below 10, from 10 to 50 inclusive, above 50, and at least
		 * 60. The bins overlap, so slots 3, 12, 55, 70 give 1, 1, 1, 2, 1.
		 */
		public String getStatus() {
			StringBuffer buf = new StringBuffer();
			buf.append(this.chr + "\t" + this.pos);
			for(VCFRecordHeader.Depth depth:VCFRecordHeader.Depth.values()){
				int total = 0;
				int dep5 = 0;
				int dep10 = 0;
				int depN = 0;
				int dep50 = 0;
				int dep60 = 0;
				long multi = 0;
				// size restarts at zero for each Depth row because rows can hold -1 in different
				// slots.
				size = 0;
				for(int dep:this.totalDepthList[depth.ordinal()]){
					// A -1 (no record in that file) is skipped, so only the other slots count
					// toward size, mean, deviation and bins.
					if(dep == -1){
						continue;
					}
					total+=dep;
					// The square is taken as a long so that large depths do not overflow int;
					// total itself stays an int.
					multi+=(long)dep*dep;
					size += 1; 
					if(dep<5){
						dep5 +=1;
					}
					if(dep<10){
						dep10 +=1;
					}
					if(dep>=10 && dep<= 50){
						depN +=1;
					}
					if(dep > 50){
						dep50 +=1;
					}
					if(dep >= 60){
						dep60 +=1;
					}
				}
				// Population deviation as sqrt(mean of squares - square of mean). With slots 4, 6,
				// -1: total 10, multi 52, size 2, mean 5.00, sd 1.00. If every slot is -1, size
				// is 0 and both print NaN.
				double sd = Math.sqrt((double)multi/(double)size - (double)total/(double)size*((double)total/(double)size));
				buf.append("\t" + String.format("%.2f", (double)total/(double)size))
				.append("\t" + String.format("%.2f", sd))
				.append("\t" + dep5)
				.append("\t" + dep10)
				.append("\t" + depN)
				.append("\t" + dep50)
				.append("\t" + dep60);
			}
			return(buf.toString());
		}

		/**
		 * Reallocates every row, so all slots start at -1 (no record) and no value carries into the
		 * next position.
		 */
		public void init(int size) {
			totalDepthList = new int[VCFRecordHeader.Depth.values().length][];
    		for(int i = 0;i<VCFRecordHeader.Depth.values().length;i++){
    			totalDepthList[i] = new int[size];
    			Arrays.fill(totalDepthList[i], -1);
    		}
			chr = null;
			pos = 0;
		}
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception
    {
        // command line parser
        VCFDEPCouner2 app = new VCFDEPCouner2();
        // args4j writes option values into the annotated fields of app; on a parse error the
        // message, an example and the usage are printed and run is never called.
        CmdLineParser args_parser = new CmdLineParser(app);
        try
        {
            args_parser.parseArgument(args);
        }
        catch (CmdLineException e)
        {
            System.err.println(e.getMessage());
            System.err.println("Example: java VCFHeteroIntervalCouter --input <VCF Dir> --output <TSV>");
            args_parser.printUsage(System.out);
            return;
        }
        System.err.println("version:" + VERSION);
        app.run();
    }

    public VCFDEPCouner2()
    {

    }

    /**
     * Reads all files in rounds until every reader's latest read is null, then flushes and closes
     * the writer and all readers; rows are written at the end of each round.
     */
    public void run() throws IOException
    {
        File dir = new File(inputVCFFile);
        // listFiles returns null when the path is not a folder or cannot be listed, and that case
        // becomes FileNotFoundException.
        File files[] = dir.listFiles(filter);
        if(files == null){
            throw new FileNotFoundException(inputVCFFile + " is not a folder");
        }
        // Sorting by path fixes which file owns slot i for the whole run.
        Arrays.sort(files);
        System.err.println("file count:" + files.length);
        BufferedReader[] bufferedReader = new BufferedReader[files.length];
        String line;
        
        for(int i = 0; i<files.length;i++)
        {
        	System.err.println("file count:" + files[i]);
        	if(files[i].toString().endsWith("gz")){
        		bufferedReader[i] = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(files[i]))));
        	}
        	else{
        		bufferedReader[i] = new BufferedReader(new FileReader(files[i]));
        	}
            // Consumes header lines up to and including the #CHROM line, so the next readLine
            // gives the first data record; a file without #CHROM is left at its end.
            while ((line = bufferedReader[i].readLine()) != null) {
                if(line.matches("^#CHROM.*")){
                    break;
                }
            }    
        }
            StoreDepthInfo depthInfo = new StoreDepthInfo(files.length);
            BufferedWriter bufferedWriter = new BufferedWriter(
                    DEFAULT_OUTPUT_FILE.equals(outputVCFFile)? new OutputStreamWriter(System.out) : new FileWriter(new File(outputVCFFile)));
            
            // One parser per file slot, reused; setData replaces its content for each line.
            VCFRecordHeader[] vcfRecordHeaderList = new VCFRecordHeader[files.length];
            // A non-null entry holds a line that was ahead of the claimed position; it is consumed
            // before that file's next readLine.
            String[] reReadLineString = new String[files.length];
            List<String> liststring = new ArrayList<String>();
            // Lines that lie behind the current position are grouped under chromosome and position
            // joined by a tab; tailinelist holds the keys, sorted before they are written.
            Map<String,List<String>> tailine = new HashMap<String,List<String>>();
            List<String> tailinelist = new ArrayList<String>();
            List<Integer> tailinecount = new ArrayList<Integer>();
			// Last line taken from each file; the initial "" keeps the end test from firing before
			// every file has been read, and null marks a file at its end.
			String[] endString = new String[files.length];
            for(int i =0;i<files.length;i++){
            	vcfRecordHeaderList[i] = new VCFRecordHeader();
            	reReadLineString[i] = null;
                endString[i] = "";
            }
            String writeString;
            // Number of distinct keys collected this round, equal to the size of tailinelist.
            int taicount = 0;
            // Each pass is one round: every file settles one record, then rows are written.
            while (true)
            {

            	// i advances only when the current file has settled for this round, so it always
            	// equals the reader's index.
            	int i = 0;
            	for(BufferedReader reader:bufferedReader){
            		boolean nexflg = true;
            		// nexflg stays true while this file yields records behind the claimed
            		// position, so one file can give up several lines in one round.
            		while(nexflg){
	            		if(reReadLineString[i] == null){
	                		line = reader.readLine();
	                		endString[i] = line;
	                	}
	                	else{
	                		line = reReadLineString[i];
	                		reReadLineString[i] = null;
	                		endString[i] = line;
	                	}
						// stop once every file has reached its end
						boolean endflg = false;
						// The test runs after every read, so the method returns as soon as the
						// latest read of every reader is null, without writing rows for the round
						// in progress.
						for(String endck:endString){
							endflg = true;
							if(endck != null){
								endflg = false;
								break;
							}
						}
						if(endflg){
							bufferedWriter.flush();
							bufferedWriter.close();
							for(BufferedReader reader1:bufferedReader){
								reader1.close();
							}
							return ;
						}
	                    if (line != null)
	                    {
	                    	VCFRecordHeader record = vcfRecordHeaderList[i];
	                    	record.setData(line);
	                    	// After init nothing is claimed, so the first file with a line this
	                    	// round claims its position and always matches.
	                    	if(!depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
	                    		// On the same chromosome the position decides; a record on another chromosome
	                    		// is ahead when that chromosome has not been claimed yet.
	                    		if(depthInfo.chr.equals(record.getChromosomeNumber()) ? depthInfo.pos < record.getPosition() : !depthInfo.seen.contains(record.getChromosomeNumber())){
		                    		// record lies ahead: keep it for the next round and mark this file as missing here
		                    		reReadLineString[i] = line;
		                    		depthInfo.addtotalDepth(i,-1,VCFRecordHeader.Depth.DEP);
		                            depthInfo.addtotalDepth(i,-1,VCFRecordHeader.Depth.DEP5);
		                            depthInfo.addtotalDepth(i,-1,VCFRecordHeader.Depth.DEP10);
		                            depthInfo.addtotalDepth(i,-1,VCFRecordHeader.Depth.DEP15);
		                            depthInfo.addtotalDepth(i,-1,VCFRecordHeader.Depth.DEP20);
	                    			i++;
		                    		nexflg = false;
	                    		}
	                    		else{
		                    		// record lies behind: collect it and read the next line of this file
		                    		if(tailine.containsKey(record.getChromosomeNumber()+"\t"+record.getPosition())){
		                    			liststring = tailine.get(record.getChromosomeNumber()+"\t"+record.getPosition());
		                    		}
		                    		else{
		                    			liststring = new ArrayList<String>();
		                    			tailinelist.add(record.getChromosomeNumber()+"\t"+record.getPosition());
		                    			tailinecount.add(i);
		                    			taicount+=1;
		                    		}
		                    		liststring.add(line);
		                    		tailine.put(record.getChromosomeNumber()+"\t"+record.getPosition(), liststring);
	                    		}
	                    	}
	                    	else{
		                    	// Only the five Depth values named here are written for a matching
		                    	// record.
		                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP), VCFRecordHeader.Depth.DEP);

		                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP5), VCFRecordHeader.Depth.DEP5);

		                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP10), VCFRecordHeader.Depth.DEP10);

		                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP15), VCFRecordHeader.Depth.DEP15);

		                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP20), VCFRecordHeader.Depth.DEP20);
		                        reReadLineString[i]=null;
	                    		i++;
	                    		nexflg = false;
							}
						}
	                    else
	                    {
	                    	// A file at its end writes nothing, so its slot keeps -1 from the last
	                    	// init.
	                    	i++;
	                    	nexflg = false;
	                    }
					}
            	}
            	// When lines were collected behind, their rows go out before the row of the
            	// claimed position.
            	if(taicount != 0){
                	depthInfo.calculate();
                	// The claimed row is built and saved before init, because init wipes the slots
                	// that the collected rows then reuse.
                	writeString = depthInfo.getStatus();
                	depthInfo.init(files.length);
                	// Collected rows go out in the order of their chromosome's first claim, then position.
                	Collections.sort(tailinelist, new Comparator<String>(){
                		public int compare(String a, String b){
                			String[] x = a.split("\t"), y = b.split("\t");
                			// With seen [chr1, chr2], "chr1\t900" sorts before "chr2\t5", and
                			// "chr2\t5" sorts before "chr2\t40". Every key's chromosome is already
                			// in seen, because a record on an unclaimed chromosome counts as ahead
                			// and is never collected.
                			int c = depthInfo.seen.indexOf(x[0]) - depthInfo.seen.indexOf(y[0]);
                			return c != 0 ? c : Integer.parseInt(x[1]) - Integer.parseInt(y[1]);
                		}});
                	for(int re = 0;re<taicount;re++){
                		// Progress of the collected rows goes to stderr, never into the output.
                		System.err.println("re :" + re);
                		liststring = tailine.get(tailinelist.get(re));
                		i=0;
                		// Collected lines fill slots 0, 1, 2 … in list order, not by the file they
                		// came from; the other slots stay -1.
                		for(String reline:liststring){
                			System.err.println("reline :" + reline);
                			// The parser of slot i is used whatever file the line came from;
                			// setData resets it.
                			VCFRecordHeader record = vcfRecordHeaderList[i];
        					record.setData(reline);
        			        depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP), VCFRecordHeader.Depth.DEP);

        			        depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP5), VCFRecordHeader.Depth.DEP5);

        			        depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP10), VCFRecordHeader.Depth.DEP10);

        			        depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP15), VCFRecordHeader.Depth.DEP15);

        			        depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP20), VCFRecordHeader.Depth.DEP20);
        			        // The first line of the list claims its position for the row header.
        			        if(!depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
        			        	System.err.println("data mismatch :" + record.getChromosomeNumber() +":" + record.getPosition());
        			        }
        			        	i+=1;
                		}
        			    bufferedWriter.write(depthInfo.getStatus());
        			   	bufferedWriter.newLine();
        			   	// Each collected row starts from fresh -1 slots.
        			   	depthInfo.init(files.length);
                	}
					bufferedWriter.write(writeString);
					bufferedWriter.newLine();
                	// The next round starts with no position claimed.
                	depthInfo.init(files.length);
                	taicount=0;
                	// Clearing the collections and the count makes the next round collect from
                	// empty.
                	tailinelist.clear();
                	tailinecount.clear();
                	tailine.clear();
            	}
            	else{
                	depthInfo.calculate();
					// Without collected lines, a round writes only the claimed position's row.
					bufferedWriter.write(depthInfo.getStatus());
					bufferedWriter.newLine();
                	depthInfo.init(files.length);
            	}
            	
            }
    }

}
