/*
 * Merges the per-position depth values of many VCF files for one chromosome into one summary row
 * per position. The files are split into groups of up to threadfiles, and each group gets a
 * FileHandler thread. That thread reads its files in lockstep and pushes one record per file per
 * row into its own queue. The main thread takes exactly threadfilescount records from each queue
 * in turn, so a row's values reach StoreDepthInfo in the global file order, and then it writes
 * that row's statistics. The run ends when a handler has finished and its queue holds no record
 * for the next row.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jp.ac.solsano.megabank.tools.vcf.VCFRecordHeader.Depth;

import org.application.OutputFileWriter;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VCFDepthMergeThread2 {

    public final static String DEFAULT_OUTPUT_FILE = "stdout"; // default output file
    public final static String APPNAME = "VCFDepthMergeThread";
    final static boolean DEFAULT_FLAG = false;
    final static String VERSION = "2.3.2";

	class FileHandler implements Runnable {
    	/**
    	 * The limit counts records, not rows, so with four files per thread about 750 rows can
    	 * wait in the queue before the producer pauses.
    	 */
    	final static int QUEUE_MAX = 3000;// キューの最大数
    	
    	final static int MAX_WAIT_TIME = 2;
		File files[];
		BufferedReader bufferedReaders[];
		/**
		 * Only this handler adds to the queue and only the main thread takes from it; within each
		 * row records are added in file order.
		 */
		volatile LinkedBlockingQueue<VCFRecordHeader> queue;
		/**
		 * Written in run and read by the main thread through finished() while it polls, so it is
		 * volatile.
		 */
		volatile boolean finished = false;
		boolean chrCheck = false;
		int threadid = 0;
		int threadfilescount = 0;
		String targetChr;
		public boolean finished() {
			return finished;
		}
		
		/**
		 * Takes the files from index filecount onward, opens them, and leaves each reader just
		 * past its #CHROM header line, so run starts at the first data line. Example with 10 files
		 * and threadfiles 4: at filecount 8 the test 9 <= 11 holds, so this handler gets 10 - 8 =
		 * 2 files; at filecount 4 the test 9 <= 7 fails, so it gets 4.
		 */
		public FileHandler(int threadid,File[] file,int filecount,LinkedBlockingQueue<VCFRecordHeader> queue,String targetChr) throws FileNotFoundException, IOException, InterruptedException {
			
			//VCFファイル Threadが処理するファイルの数
			if(file.length -1 <= filecount + threadfiles -1) {
				threadfilescount =file.length -filecount;
			} else {
				threadfilescount =threadfiles;
			}
			System.err.println("THREAD" + threadid + ":" + threadfilescount);

			files = new File[threadfilescount];
			bufferedReaders = new BufferedReader[threadfilescount];
			this.threadid = threadid;
			this.queue = queue;
			this.targetChr =targetChr;
			
			//VCFファイルを開き、#CHROM行まで読み飛ばす
			for(int i=0 ; i < threadfilescount ;i++) {
				files[i]=file[filecount+i];
				System.err.println("THREAD" + threadid + ":" + files[i].getName());
				// Names ending in .vcf.gz are decompressed with GZIPInputStream; every other name
				// is read as plain text.
				if(files[i].toString().matches(".*\\.vcf\\.gz$")){
					System.err.println(threadid +  ":" + "bgzip");
					bufferedReaders[i] =	new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(files[i].toString()))));
				} else {
					System.err.println(threadid +  ":" + "Nobgzip");
					bufferedReaders[i] =	new BufferedReader(new FileReader(files[i]));					
				}
//				chrCheckを有効にする
				chrCheck=true;								
				String line;
				// Reads up to and including the #CHROM line; a file without one leaves its reader
				// at end of file.
				while ( (line = bufferedReaders[i].readLine()) != null) {
					if(line.matches("^#CHROM.*")){
						break;
					}
				}
			}
		}

        @Override
        public void run() {
        	String line;
        	VCFRecordHeader record;
        	System.err.println("Start:" + threadid);
  	
        	try {
        		// Advances every file to its first line starting with targetChr and a tab, and queues it.
        		// This aligns all readers on the first row.
        		for(int i=0 ; i <threadfilescount ;i++) {
        			while ( (line = bufferedReaders[i].readLine()) != null) {
						if(line.startsWith(targetChr + "\t")){
							//対象chrの最初の行をキューに入れる
							record = new VCFRecordHeader(line);
							queue.add(record);
	   						break;				
						}
					}
        		}
            	//ファイルが完了するまで
        		rows: while( (line = bufferedReaders[0].readLine()) != null) {
            		// File 0 drives the loop. The thread stops at the first line of file 0 that no
            		// longer starts with targetChr and a tab, or at the EOF of any of its files.
            		if(chrCheck  && (!line.startsWith(targetChr + "\t"))){
            			break;               	
            		}
            		// Records are queued in file order with file 0 first, which is the order the
            		// main thread assigns them to columns.
            		record = new VCFRecordHeader(line);
					queue.add(record);
					for(int i=1 ; i <threadfilescount ;i++) {
						if(bufferedReaders[i]!=null) {
							line = bufferedReaders[i].readLine();
							if(line !=null) {
								record = new VCFRecordHeader(line);
								queue.add(record);						
							} else {
								// By now the records of the earlier files for this row are already
								// queued, but the row is never written, because the main thread
								// needs every file's record before it writes.
								break rows;
							}
						}
					}
            			// Throttles the producer while the queue exceeds QUEUE_MAX, sleeping 1s,
            			// 2s, 4s, 8s and then 10s each time; once a row, whatever the file count. The
            			// main thread, done with the run, interrupts the wait.
            			int sleepTime =1000;//待ち時間ms
						while(queue.size() > QUEUE_MAX) {
							try {
								Thread.sleep(sleepTime);
								sleepTime = sleepTime * 2;
								if (sleepTime > 10000) {										sleepTime = 10000;
	        					}
							} catch (InterruptedException e) {
								break rows;
							}
						}
            	}
        		// Set before the readers are closed. The main thread ends once this handler is
        		// finished and its queue holds no whole row.
        		finished=true;
        		for(int i=0 ; i <threadfilescount ;i++) {
        			if(bufferedReaders[i] !=null) {
        				bufferedReaders[i].close();
        			}
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        		// The main thread waits for this flag, so a file that cannot be read ends it too.
        		finished=true;
        	}
		}
	}
                
	/**
	 * Holds one row: for each Depth value an array with one slot per input file, plus the chr and
	 * position of the row's first record. init does not clear the slots; each row overwrites all
	 * of them, because the main thread writes a row only after filling slots 0 to size-1.
	 */
	class StoreDepthInfo{
    		StringBuffer buf = new StringBuffer();
    		int totalDepthList[][] = new int[Depth.values().length][];
    		String chr;
    		int pos;
    		int size ; 

    		public StoreDepthInfo(int size){
    			for(int i=0;i<Depth.values().length;i++) {
    				totalDepthList[i] = new int[size];
    			}
    			chr =null;
    			pos = 0;
    			this.size = size;
    		}
    		
    		/**
    		 * Here pos is the file column index, not a genomic position.
    		 */
    		public void addtotalDepth(int pos,int depthNum,Depth depth) {
    			totalDepthList[depth.ordinal()][pos] = depthNum;
    		}
    		
    		/**
    		 * The first call after init records chr and pos and returns true; later calls compare
    		 * against them, so false marks a file out of step with the row's first file.
    		 */
    		public boolean same(String chr,int pos) {
    			if(this.chr ==null) {
    				this.chr =chr;
    				this.pos = pos;
    				return true;
    			}
    			return (this.chr.equals(chr) && this.pos == pos);
    		}
    		
    		/**
    		 * Builds chr and pos, then eight columns per Depth value: mean, population standard
    		 * deviation, count below 5, below 10, from 10 to 50, above 50, at least 60, and the
    		 * comma-joined per-file values. Example with depths 4, 12, 60: total 76, mean 25.33,
    		 * sum of squares 3760, sd = sqrt(3760/3 - 25.33^2) = sqrt(611.56) ≈ 24.73, the five
    		 * counts are 1 each, and the list is 4,12,60.
    		 */
    		public String getStatus() {
    			int total;
    			StringBuffer Strdep = new StringBuffer();
    			buf.setLength(0);
    			buf.append(chr + "\t" + pos);
    			for(Depth depth: Depth.values() ){
    				total=0;int dep5=0;int dep10=0;int depN=0;int dep50=0;int dep60=0;long multi=0;
    				Strdep.setLength(0);
    				 for(int dep: totalDepthList[depth.ordinal()]) {
    					 total += dep;
    					 // Squares are summed in a long so that many large depths do not overflow
    					 // an int.
    					 multi += ((long)dep*dep);
    					 Strdep.append(dep + ",");
    					 if(dep < 5) dep5++;
    					 if(dep < 10) dep10++;
    					 if(dep >= 10 && dep <=50) depN++;
    					 if(dep >50) dep50++;
    					 if(dep >=60) dep60++;
    				 }
    				 double sd =Math.sqrt((double)multi/size-((double)total/size*((double)total/size)));
    				 // The substring drops the trailing comma left by the per-file loop.
    				 buf.append("\t" + String.format("%.2f", (double)total/size)).append("\t" + String.format("%.2f",sd)).append("\t" +dep5).append("\t" + dep10).append("\t"+depN).append("\t" + dep50).append("\t"+dep60).append("\t"+Strdep.substring(0,Strdep.length()-1));
    			}
    			Strdep.setLength(0);
    			return buf.toString();
    		}
    		public void init() {
    			chr =null;
    			pos = 0;
    		}
    	}


	
	 static int DEFAULT_THEADFILES = 1;
    
     @Option(name="-i", aliases="--input", usage="input VCF folder: default stdin")
     private static String inputVCFFile;
     @Option(name="-o", aliases="--output", usage="save the output VCF file default stdout")
     private String outputVCFFile;
      @Option(name="-c", aliases="--chr", usage="target name of chr")
      private String targetChr;
     @Option(name="-t", aliases="--threadfiles", usage="thread The number of files")
     private int threadfiles=DEFAULT_THEADFILES;
     @Option(name="-b", aliases="--bgzip", usage="output bgzip ")
     private boolean bgzipflg=false;
     @Option(name="--debug", usage="enable debug mode")
     private boolean debug = false;
     
     /**
      * Used only for directory input: names ending in .vcf or .vcf.gz are taken and other files
      * are ignored.
      */
     static FilenameFilter filter = new FilenameFilter() {
         public boolean accept(File dir, String name) {
             if (name.endsWith(".vcf")) {
            	 return true;
             }
             if (name.endsWith(".vcf.gz")) {
            	 return true;
             }
             return false;
         }
     };
     
     public static void main(String[] args) throws Exception{
         VCFDepthMergeThread2 app = new VCFDepthMergeThread2();

         CmdLineParser args_parser = new CmdLineParser(app);
         try {
             args_parser.parseArgument(args);
         } catch(CmdLineException e) {
             System.err.println(e.getMessage());
            System.err.println("Example: java VCFDepthMergeThread --input <VCF Dir> --output <TSV> --chr<chrname> --theadfiles <NUMERIC> --bgzip");
             args_parser.printUsage(System.out);
             return;
         }
         System.err.println("Appname:" + APPNAME);
         System.err.println("version:" + VERSION);        
         app.run();
     }     
     
     String newLine = "\n";
 	byte[] newLineBytes =newLine.getBytes();
 	
 	byte lineBytes[];
 	
	 /**
	  * Needs --chr, --input and --output; without any of them it prints the example and returns.
	  * The input is either a directory of VCF files or a text file that names one file per line.
	  */
	 public void run() throws IOException, InterruptedException {
		if(targetChr==null || inputVCFFile==null || outputVCFFile==null){			
			System.err.println("Example: java VCFDepthMergeThread --input <VCF Dir> --output <TSV> --chr<chrname> --theadfiles <NUMERIC> --bgzip");
			return;
		}
			 
	     OutputFileWriter outFile = new OutputFileWriter();
	     //ディレクトリを指定する場合はこっち
 	     File files[] ;
	     File dir = new File(inputVCFFile);
	     if(dir.isDirectory()) {
	    	 files = dir.listFiles(filter);
	    	 // Sorting by path fixes the column order of the per-file values in every output row.
	    	 Arrays.sort(files); 
	     } else {
	    	 //ファイル名の一覧として読み込む
	    	 BufferedReader bufferedReaderFilelist = new BufferedReader(new FileReader(dir));	    	 
	    	String filename;
	    	List<File> list = new ArrayList<File>();
	    	// Each listed name is tried as given, then with .gz, then both again relative to the
	    	// list file's directory. The first one that exists is used, and a name matching none
	    	// of them ends the run before any output is opened.
	    	while((filename = bufferedReaderFilelist.readLine()) !=null) {
	    		File file = new File(filename);
		    	 File filebgzip = new File(filename +".gz");
		    	 if(file.exists()) {
		    		 list.add(file);
		    	 } else if(filebgzip.exists()){
		    		 list.add(filebgzip);
		    	 } else {
		    		 file = new File(dir.getParent() + "/" + filename);
 		    		 if (file.exists()) {		    		 
			    		 list.add(file);
		    		 } else {
			    		 filebgzip = new File(dir.getParent() + "/" + filename + ".gz");
			    		 if(filebgzip.exists()) {		    		 
				    		 list.add(filebgzip);
			    		 } else {
			    			 System.err.println( "File exeit:" + file);
			    			 return;			    			 
			    		 }
		    		 }
		    	 }
	    	}
	    	files = list.toArray(new File[list.size()]);
	    	bufferedReaderFilelist.close();
	     }
	     System.err.println("file count:" + files.length);
	     //Thread数計算する　１以上
	     int threadcount =(files.length + threadfiles -1)/ threadfiles;
	     if ((threadcount) >= 1000) {
	    	 System.err.println("Since Thread exceeds 1000, it cannot process.");					
	    	 System.err.println("Please specify an option.(--threadfiles)");					
	    	 
	    	 return;
	    	 
	     }         
	     
	    	 	     
         // Has one slot per file across all handlers, indexed by the running pos of the main loop.
         StoreDepthInfo depthInfo = new StoreDepthInfo(files.length);
		outFile.openOutputFile(bgzipflg,outputVCFFile);
		// One pool thread per handler, so all handlers run at the same time.
		ExecutorService executors =Executors.newFixedThreadPool(threadcount);
		//FileHandlerの設定
		FileHandler[] fileHandlers = new FileHandler[threadcount];
		LinkedBlockingQueue<VCFRecordHeader>[] queues = new LinkedBlockingQueue[threadcount];
		int fileindex =0;
	    // Every handler is built before any starts, so every file is opened and skipped past its
	    // header first; fileindex advances by threadfiles, matching the files each constructor
	    // takes.
	    for(int threadNo=0 ; threadNo < threadcount ;threadNo++) {
	    	queues[threadNo]=new LinkedBlockingQueue<VCFRecordHeader>();
	    	fileHandlers[threadNo] = new FileHandler(threadNo,files,fileindex,queues[threadNo],targetChr);
	    	fileindex += threadfiles;
	    }		
	    for(int threadNo=0 ; threadNo < threadcount ;threadNo++) {
	    	executors.execute(fileHandlers[threadNo]);
        	Thread.sleep(100);
	    }
    	VCFRecordHeader record;
	    
		int count=0;
 		// Each pass builds one output row: pos runs from 0 to files.length-1 across the queues in
 		// handler order, matching the file order in which each handler queues.
 		while(true) {
 			int pos =0;    				
 			int threadNocount=0;
			for(LinkedBlockingQueue<VCFRecordHeader> queue : queues) {
				for(int k=0 ;k <fileHandlers[threadNocount].threadfilescount ;k++) {
					// Waits for the handler's next record. The wait wakes now and then to see whether
					// the handler has finished; a record queued just before that is still taken.
					while((record = queue.poll(100, TimeUnit.MILLISECONDS)) == null && !fileHandlers[threadNocount].finished()) {}
					if(record == null) {
						record = queue.poll();
					}
					//ファイルが完了し場合は終了する
					// A handler that has finished with no whole row left ends the run with the
					// shortest file.
					if(record == null) {
						outFile.closeOutputFile();
						// Handlers still reading are interrupted.
						executors.shutdownNow();
						// Executor が完全に終了するまで待機
						while (true){
							if (executors.isTerminated()){
								break;
							}
						}
						return;
					}
					// The five depth values read from this record fill column pos for DEP, DEP5,
					// DEP10, DEP15 and DEP20.
					depthInfo.addtotalDepth(pos,record.getInfosplit(Depth.DEP),Depth.DEP);
					depthInfo.addtotalDepth(pos,record.getInfosplit(Depth.DEP5),Depth.DEP5);
					depthInfo.addtotalDepth(pos,record.getInfosplit(Depth.DEP10),Depth.DEP10);
					depthInfo.addtotalDepth(pos,record.getInfosplit(Depth.DEP15),Depth.DEP15);
					depthInfo.addtotalDepth(pos,record.getInfosplit(Depth.DEP20),Depth.DEP20);
					// The mismatch is only logged; the row is still written with this record's
					// values.
					if(!depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
	 					System.err.println("data mismatch :" + record.getChromosomeNumber() + ":" + record.getPosition());
					}
					pos++;
 				}
 				threadNocount++;
			}
			// Every slot is filled at this point; init clears only chr and pos, so the next row's
			// first record sets them again.
			outFile.write_newLine(depthInfo.getStatus());
			depthInfo.init();
			// Progress goes to stderr every 10000 rows, starting with the first row.
			if (count % 10000 == 0) System.err.println(count);
			count++;
 		}
	}
}
