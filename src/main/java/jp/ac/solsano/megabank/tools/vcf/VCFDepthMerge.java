/*
 * Merges the depth values of VCF files that list the same positions in the same line order,
 * writing one tab-separated row per line index with mean, deviation and bin counts for each Depth
 * value. run takes the files from a folder or from a list file, moves each past its #CHROM header,
 * and then reads one line from every file per round, storing each file's values in its own slot of
 * StoreDepthInfo. Positions are not aligned: the first file's line names the row, and a differing
 * position in another file is only reported on stderr. With --chr, each file is first advanced to
 * its first line on that chromosome, and reading stops at the first line elsewhere; without it,
 * reading stops when any file ends.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VCFDepthMerge
{
	/**
	 * This value of --chr means no chromosome filter, and DEFAULT_CHR makes it the default.
	 */
	static String ALL_CHR = "all";
    static String DEFAULT_CHR = ALL_CHR;
    public static final String DEFAULT_OUTPUT_FILE = "stdout";
    public static final String APPNAME = "VCFHeteroIntervalCouter";
    /**
     * A folder is scanned for .vcf and .vcf.gz files; any other path, including the default
     * "stdin", is read as a text list of file names, one per line.
     */
    @Option(name = "--input", usage = "input VCF folder: default stdin")
    private static String inputVCFFile = "stdin";
    @Option(name = "--output", usage = "save the output VCF file default stdout")
    private String outputVCFFile = DEFAULT_OUTPUT_FILE;
    static final boolean DEFAULT_DEBUG_FLAG = false;
    /**
     * Only lines starting with this name followed by a tab are used; "all" turns the filter off.
     */
    @Option(name = "--chr", usage="target name of chr")
    private String targetChr = DEFAULT_CHR;
    static final String VERSION = "2.1.0";
    /**
     * Holds one slot per file for each Depth value for the current line index; no slot is marked
     * as missing, so every slot is counted.
     */
    class StoreDepthInfo{
    	int[][] totalDepthList = new int[VCFRecordHeader.Depth.values().length][];
    	String chr;
    	int pos;
    	int size;
    	/**
    	 * Slots start at Java's default 0, and size is fixed to the file count, which getStatus
    	 * divides by.
    	 */
    	public StoreDepthInfo(int size) {
    		
    		for(int i = 0;i<VCFRecordHeader.Depth.values().length;i++){
    			totalDepthList[i] = new int[size];
    		}
			chr = null;
			pos = 0;
			this.size = size;
		}
    	
    	/**
    	 * pos is the file's slot index; the value overwrites the slot.
    	 */
    	public void addtotalDepth(int pos,int depthNum,VCFRecordHeader.Depth depth){
    		this.totalDepthList[depth.ordinal()][pos] = depthNum;
    	}
    	
		/**
		 * The first call after init claims chromosome and position and returns true; later calls
		 * return true only for that pair, so each row carries the first file's position.
		 */
		public boolean same(String chr, int pos) {
			if(this.chr == null){
				this.chr = chr;
				this.pos = pos;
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
		 * Same seven columns for each Depth value, but computed over every slot with size fixed to
		 * the file count. Slots 4, 6, 8 give total 18, multi 116, mean 6.00 and sd sqrt(38.67 -
		 * 36) = 1.63. With no files size is 0 and both statistics print NaN.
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
				for(int dep:this.totalDepthList[depth.ordinal()]){
					total+=dep;
					multi+=(long)dep*dep;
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
		 * Only the claim is cleared; slot values stay until overwritten, which the main loop does
		 * for every slot before it writes a row.
		 */
		public void init() {
			chr = null;
			pos = 0;
		}
    }
    /**
     * Accepts names ending in ".vcf" or ".vcf.gz".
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
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception
    {
        // command line parser
        VCFDepthMerge app = new VCFDepthMerge();
        // args4j fills the annotated fields; on a parse error the usage is printed and run is
        // never called.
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

    public VCFDepthMerge()
    {

    }

    public void run() throws IOException
    {
        File dir = new File(inputVCFFile);
		File files[] ;
        String line;
        // Folder contents are sorted by path so that slot order is stable; a list keeps its own
        // order.
        if(dir.isDirectory()){
	        files = dir.listFiles(filter);
	        Arrays.sort(files);
        }
        else{
        	// input is a list of file names, resolved as given or relative to the list's folder
        	BufferedReader bufferedReader = new BufferedReader(new FileReader(dir));
        	List<File> list = new ArrayList<File>();
        	String filename;
        	// Each name is tried as given, then with ".gz", then both again under the list file's
        	// folder; the first name not found stops the run before any output is opened.
        	while((filename = bufferedReader.readLine()) != null ){
        		File file = new File(filename);
        		File filegz = new File(filename+".gz");
        		if(file.exists()){
        			list.add(file);
        		}
        		else if(filegz.exists()){
        			list.add(filegz);
        		}
        		else{
        			file = new File(dir.getParent()+"/"+filename);
	        		if(file.exists()){
	        			list.add(file);
	        		}
	        		else{
	        			file = new File(dir.getParent()+"/"+filename+".gz");
	        			if(file.exists()){
	        				list.add(file);
	        			}
	        			else{
	        				System.err.println("File does not exist!:"+file);
	        				return ;
	        			}
	        		}
        		}
        	}
        	files = list.toArray(new File[list.size()]);
        	bufferedReader.close();
        }
        System.err.println("file count:" + files.length);
        BufferedReader[] bufferedReader = new BufferedReader[files.length];
        
        for(int i = 0; i<files.length;i++)
        {
        	System.err.println("file count:" + files[i]);
        	// The gzip reader is chosen by the "gz" suffix alone.
        	if(files[i].toString().endsWith("gz")){
        		bufferedReader[i] = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(files[i]))));
        	}
        	else{
        		bufferedReader[i] = new BufferedReader(new FileReader(files[i]));
        	}
            // Consumes header lines up to and including the #CHROM line; a file without one is
            // left at its end.
            while ((line = bufferedReader[i].readLine()) != null) {
                if(line.matches("^#CHROM.*")){
                    break;
                }
            }    
        }

        StoreDepthInfo depthInfo = new StoreDepthInfo(files.length);
        BufferedWriter bufferedWriter = new BufferedWriter(
                DEFAULT_OUTPUT_FILE.equals(outputVCFFile)? new OutputStreamWriter(System.out) : new FileWriter(new File(outputVCFFile)));
            
            // One parser per slot, reused; setData replaces its content for each line.
            VCFRecordHeader[] vcfRecordHeaderList = new VCFRecordHeader[files.length];

            for(int i =0;i<files.length;i++){
            	vcfRecordHeaderList[i] = new VCFRecordHeader();
            }
            //if target chr exists
            if(!ALL_CHR.equals(targetChr)){
	            int i = 0;
	        	for(BufferedReader reader:bufferedReader){
	        		while((line = reader.readLine()) != null ){
	        			// A line belongs to the target when it starts with targetChr and a tab.
	        			if(!line.startsWith(targetChr + "\t")){
	        				continue;
	        			}
	                	VCFRecordHeader record = vcfRecordHeaderList[i];
            			record.setData(line);
                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP), VCFRecordHeader.Depth.DEP);
    
                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP5), VCFRecordHeader.Depth.DEP5);
    
                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP10), VCFRecordHeader.Depth.DEP10);
    
                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP15), VCFRecordHeader.Depth.DEP15);
    
                    	depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP20), VCFRecordHeader.Depth.DEP20);
    			        if(!depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
    			        	System.err.println("data mismatch :" + record.getChromosomeNumber() +":" + record.getPosition());
    			        }
    			        System.err.println("file No "+i+" reached to the start position of "+targetChr);
    					break;
	        		}
                	// i advances once per reader whether or not the target was found.
                	i+=1;
    			}
                depthInfo.calculate();
    			bufferedWriter.write(depthInfo.getStatus());
    			bufferedWriter.newLine();
            	depthInfo.init();
            }
            // Counts lines across all files, so with 4 files the progress message appears every
            // 25,000 rows.
            int lines=0;
            // Works in lockstep: the k-th remaining line of every file forms one row.
            while (true)
            {
            	int i = 0;
            	for(BufferedReader reader:bufferedReader){
            		line = reader.readLine();
					// Ends the run at the first file that is at its end or has left the target
					// chromosome; values already stored for that round are not written, and the
					// writer and all readers are closed first.
					if(line == null || (!ALL_CHR.equals(targetChr) && !line.startsWith(targetChr + "\t"))){
						bufferedWriter.flush();
	                    bufferedWriter.close();
						for(BufferedReader reader1:bufferedReader){
							reader1.close();
						}
						return ;
					}
                    VCFRecordHeader record = vcfRecordHeaderList[i];
                    record.setData(line);
                    depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP), VCFRecordHeader.Depth.DEP);
                    
                    depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP5), VCFRecordHeader.Depth.DEP5);
                    
                    depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP10), VCFRecordHeader.Depth.DEP10);
                    
                    depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP15), VCFRecordHeader.Depth.DEP15);
                    
                    depthInfo.addtotalDepth(i, record.getInfosplit(VCFRecordHeader.Depth.DEP20), VCFRecordHeader.Depth.DEP20);
				    // A differing chromosome or position is only reported; the row keeps the first
				    // file's position together with every file's values.
				    if(!depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
				        System.err.println("data mismatch :" + record.getChromosomeNumber() +":" + record.getPosition());
				    }
                	i+=1;
                    lines+=1;
                    if(lines%100000==0){
                    	System.err.println("finished "+lines);
                    }
            	}
            	depthInfo.calculate();
				// One row per round, written after every file has filled its slot.
				bufferedWriter.write(depthInfo.getStatus());
				bufferedWriter.newLine();
            	depthInfo.init();
            }                	         	  
        }
}
