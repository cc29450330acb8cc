/*
 * Merges per-position read depths from several VCF files into one tab-separated table, one row per
 * record position. Each input file gets a FileHandler, which skips the header while being built.
 * On its own pool thread, the handler pushes data lines into a queue of its own, optionally only
 * those of the chromosome given by --chr. The main thread takes one line from each queue in file
 * order, parses it with VCFRecordHeader, stores five depth values per file in StoreDepthInfo and
 * checks that all files are at the same chromosome and position. Each full row gets summary
 * statistics plus the per-file values, and the run ends when a file runs out of lines.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
* Depthデータをマージするツール
* <p>
* VCFのDepthを1ファイル毎に抜き出してまとめるツールです。
 */
 
public class VCFDepthMergeThread {

	public static final String DEFAULT_OUTPUT_FILE="stdout";

	/**アプリケーションの名前*/
	public static final String APPNAME="VCFDepthMergeThread";
	
	/**デフォルトのOn/Offのような場合はこの値を使うようにする*/
	static final boolean DEFAULT_FLAG = false;
	
	/**バージョン番号*/
	static final String VERSION="2.0.0";
	
	/**インプットファイルのFilterクラス*/
	static FilenameFilter filter = new FilenameFilter(){
		// Only names ending in .vcf or .vcf.gz pass.
		@Override
		public boolean accept(File dir, String name) {
			if(name.endsWith(".vcf")){
				return true;
			}else if(name.endsWith(".vcf.gz")){
				return true;
			}
			return false;
		}
	};
	
	/**
	 * The value "all" means no chromosome filter; any other value is matched against the text
	 * before a line's first tab.
	 */
	static String DEFAULT_CHR="all"; 
	
	/**入力ファイル*/
	@Option(name="--input", usage="input VCF folder: default stdin")
	private static String inputVCFFile="stdin";
	
	/**出力ファイル*/
	@Option(name="--output", usage="save the output VCF file default stdout")
	private String outputVCFFile=DEFAULT_OUTPUT_FILE;
	
	/**target onlychr */
	@Option(name="--chr", usage="target name of chr")
	private String targetChr= DEFAULT_CHR;

	
	/**
	 * ThreaderClass.
	 *
	 */
	
	class FileHandler implements Runnable{
		/**
		 * A queue may hold this many lines before its reader starts backing off.
		 */
		static final int QUEUE_MAX = 3000;
		static final int MAX_WAIT_TIME = 2;
		File file;
		BufferedReader bufferedReader;
		volatile LinkedBlockingQueue<String> queue;
		volatile boolean finished=false;
		int threadid=0;
		String targetChr;
		public boolean finished(){return finished;}
		public FileHandler(int threadid,File file ,LinkedBlockingQueue<String> queue,String targetChr) throws FileNotFoundException, IOException {
		this.file = file;
		this.threadid=threadid;
		this.queue = queue; 
		this.targetChr=targetChr;
		System.err.println(file.getName());
		if(file.toString().endsWith("gz")){
			bufferedReader=new BufferedReader(
					new InputStreamReader(
							new GZIPInputStream(new FileInputStream(file))
							)
					);
		}else{
		bufferedReader= new BufferedReader(new FileReader(file),1024*1024);
		}
		String text;
		// The header is read up to and including the #CHROM line in the calling thread, so run()
		// starts at the first record. A file without that line is read to its end and queues
		// nothing.
		while((text= bufferedReader.readLine())!=null){
			if(text.matches("^#CHROM.*")){
				break;
			}
		}
		}
		
		@Override
		public void run() {
			try{
				// With a target, records before its first line are skipped, and that line is
				// queued here because the loop below reads a fresh line before testing it. If the
				// target never appears, text is null and the loop below ends at once.
				if(!"all".equals(targetChr)){
					String text ;
					while((text= bufferedReader.readLine())!=null){
						if(text.startsWith(targetChr+"\t")){
						break;
					}
					}
					if(text!=null){
						queue.add(text);
					}
				}
				String text ;
				boolean chrCheck = !"all".equals(targetChr) ? true : false;
				// Without --chr the whole file is queued. With it, reading stops at the first line
				// that does not start with the target and a tab, so that chromosome must form one contiguous
				// block.
				lines: while((text= bufferedReader.readLine())!=null&&(!chrCheck||text.startsWith(targetChr+"\t"))){
					queue.add(text);
					int sleepTime =1000;
					// The queue itself has no bound, so the producer holds back by polling. Waits
					// grow 1000, 2000, 4000, 8000 ms, then stay at 10000 ms until the size drops
					// to 3000 or less, or the main thread, done with the run, interrupts the wait.
					while(queue.size()>QUEUE_MAX){
						try{
							Thread.sleep(sleepTime);
							sleepTime*=2;
							if(sleepTime>10000){
								sleepTime=10000;
							}
						}catch(InterruptedException e){
							break lines;
						}
					}
				}
				finished=true;
				bufferedReader.close();
			} catch (IOException e) {
			e.printStackTrace();
			// The main thread waits for this flag, so a file that cannot be read ends it too.
			finished=true;
			}
		}
	}
	/**
	 * Holds one output row: the value of each Depth kind for each file, plus the chromosome and
	 * position of the row's first record.
	 */
	class StoreDepthInfo{
		StringBuffer buf=new StringBuffer();
		/**
		 * The array is indexed by Depth ordinal, then by file index. Values are overwritten for
		 * each row, not cleared.
		 */
		int [][] totalDepthList =new int[VCFRecordHeader.Depth.values().length][];
		String chr;
		int pos;
		int size;
		public StoreDepthInfo(int size) {
			for(int i=0;i<VCFRecordHeader.Depth.values().length;i++){
				totalDepthList[i]=new int[size];
			}
			chr=null;
			pos=0;
			this.size=size;
		}
		public void addtotalDepth(int pos,int depthNum,VCFRecordHeader.Depth depth){
			totalDepthList[depth.ordinal()][pos]=depthNum;
		}
		
		/**
		 * The first call after init() takes the given chromosome and position as the row's and
		 * returns true; later calls return whether they match it.
		 */
		public boolean same(String chr,int pos){
			if(this.chr==null){
				this.chr=chr;
				this.pos=pos;
				return true;
			}else{
				return this.chr.equals(chr) && this.pos==pos;
			}
		}
		
		public String getStatus(){
			StringBuffer Strdep = new StringBuffer();
			buf.setLength(0);
			buf.append(chr+"\t"+pos);
			 for( VCFRecordHeader.Depth d : VCFRecordHeader.Depth.values() ){
				 int total=0;
				 int dep5=0;
				 int dep10=0;
				 int depN=0;
				 int dep50=0;
				 int dep60=0;
				 long multi=0;
				 Strdep.setLength(0);
				 // The bins overlap, so a depth of 4 counts in both <5 and <10, and 55 counts in
				 // >50 but not in >=60.
				 for(int dep :totalDepthList[d.ordinal()] ){
					 total+=dep;
					 multi+=(long)dep*dep;
					 Strdep.append(dep+",");
					 if(dep<5){
						 dep5++;
					 }
					 if(dep<10){
						 dep10++;
					 }
					 if(dep>=10 && dep<=50){
						 depN++;
					 }
					 if(dep>50){
						 dep50++;
					 }
					 if(dep>=60){
						 dep60++;
					 }
				 }
				 // This gives the population mean and standard deviation over all files. For
				 // example, depths 4, 10 and 60 give a mean of 74/3=24.67 and an sd of
				 // sqrt(3716/3-24.67^2)=sqrt(1238.67-608.44)=25.10.
				 double sd = Math.sqrt(((double)multi/size-((double)total/size)*((double)total/size)));
				 // For each Depth kind the row gets the mean, the sd, and the counts below 5,
				 // below 10, from 10 to 50, above 50 and from 60. The per-file values follow with
				 // the last comma cut off, e.g. 24.67 25.10 1 1 1 1 1 4,10,60.
				 buf.append("\t"+String.format("%.2f", (double)total/size))
				 .append("\t"+String.format("%.2f",sd ))
				 .append("\t"+dep5)
				 .append("\t"+dep10)
				 .append("\t"+depN)
				 .append("\t"+dep50)
				 .append("\t"+dep60)
				 .append("\t"+Strdep.substring(0,Strdep.length()-1));
			 }
			 Strdep.setLength(0);
			return buf.toString();
		}
		/**
		 * This resets only the position key; depth values are overwritten by the next row.
		 */
		public void init(){
			chr=null;
			pos=0;
		}
	}
	
	
	/**
	 * メインメソット
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		VCFDepthMergeThread app = new VCFDepthMergeThread();
		CmdLineParser args_parser = new CmdLineParser(app);
		try {
			args_parser.parseArgument(args);
		} catch(CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("Example: java VCFDepthMergeThread --input <VCF Dir> --output <TSV> --chr<chrname>");
			args_parser.printUsage(System.out);
			return;
		}
		System.err.println("version:"+VERSION);
		app.run();
	}

	public void run() throws IOException,InterruptedException {
		
		File files[];
		File dir = new File(inputVCFFile);
		if(dir.isDirectory()){
			files=dir.listFiles(filter);
			Arrays.sort(files);
		}else{
			//IF IS FILE
			BufferedReader bufferedReaderFilelist = new BufferedReader(new FileReader(dir));
			String filename;
			List<File> filelist = new ArrayList<File>();
			// Each name is tried as given, then relative to the list file's folder, with no .gz
			// fallback. The first name found in neither place ends the run before any output is
			// opened.
			while((filename=bufferedReaderFilelist.readLine())!=null){
				File file = new File(filename);
				if(file.exists()){
					filelist.add(file);
					continue;
				}
				file = new File(dir.getParent()+"/"+filename);
				if(file.exists()){
					filelist.add(file);
				}else{
					System.err.println("File exeit:" + file);
					return;
				}
			}
			files = filelist.toArray(new File[filelist.size()]);
			bufferedReaderFilelist.close();
		}
		System.err.println("file count:"+ files.length);
		StoreDepthInfo depthInfo = new StoreDepthInfo(files.length);
		// The literal "stdout" selects standard output; any other value is a file path, which
		// FileWriter creates or overwrites.
		BufferedWriter bufferedWriter= new BufferedWriter(
				"stdout".equals(outputVCFFile) ? new OutputStreamWriter(System.out):new FileWriter(new File(outputVCFFile))
		);
		VCFRecordHeader[] vcfRecordHeaderList = new VCFRecordHeader[files.length];
		for(int i=0;i<files.length;i++){
			vcfRecordHeaderList[i] = new VCFRecordHeader();
		}
		
		
		// One thread per file is needed. The main loop waits on every queue in turn, so a handler
		// left waiting for a pool thread would never fill its queue or set its flag, and the run
		// would stall.
		ExecutorService executors = Executors.newFixedThreadPool(files.length);
		FileHandler fileHandlers[] = new FileHandler[files.length];
		LinkedBlockingQueue<String>[] queues = new LinkedBlockingQueue[files.length];
		for (int i = 0; i < files.length; i++) {
			queues[i] =  new LinkedBlockingQueue< String >();
			fileHandlers[i] = new FileHandler(i,files[i],queues[i],targetChr);
		}
		for (int i = 0; i < files.length; i++) {
			executors.execute(fileHandlers[i]);
			Thread.sleep(100);
		}
		/***************************************************************
		* それぞれ番地毎に処理
		 ***************************************************************/
		int count=0;
		while(true){
			// i is the file index of the queue being read, so it also selects the handler and the
			// column in StoreDepthInfo.
			int i=0;
			for(LinkedBlockingQueue<String> queue :queues){
				// Waits for this file's next line, so each output row holds exactly one record from
				// every file, read in file order. The wait wakes now and then to see whether the
				// handler has finished; a line queued just before that is still taken.
				String text;
				while((text=queue.poll(100, TimeUnit.MILLISECONDS))==null&&!fileHandlers[i].finished()){}
				if(text==null){
					text=queue.poll();
				}
				// The run ends when the handler of the queue about to be read has finished and the
				// queue is empty, so it ends with the shortest file. Handlers still reading are interrupted.
				if(text==null){
					// Lines already taken for this unfinished row are dropped; only complete rows
					// are written.
					bufferedWriter.flush();
					bufferedWriter.close();
					executors.shutdownNow();
					while(!executors.isTerminated()){}
					return;
				}
				// DEP and DEP5 through DEP20 are read from each record and stored in this file's
				// column.
				VCFRecordHeader record = new VCFRecordHeader(text);
				depthInfo.addtotalDepth(i,record.getInfosplit(VCFRecordHeader.Depth.DEP), VCFRecordHeader.Depth.DEP);
				depthInfo.addtotalDepth(i,record.getInfosplit(VCFRecordHeader.Depth.DEP5), VCFRecordHeader.Depth.DEP5);
				depthInfo.addtotalDepth(i,record.getInfosplit(VCFRecordHeader.Depth.DEP10), VCFRecordHeader.Depth.DEP10);
				depthInfo.addtotalDepth(i,record.getInfosplit(VCFRecordHeader.Depth.DEP15), VCFRecordHeader.Depth.DEP15);
				depthInfo.addtotalDepth(i,record.getInfosplit(VCFRecordHeader.Depth.DEP20), VCFRecordHeader.Depth.DEP20);
				// A mismatch is only reported; the row is still written under the first file's
				// chromosome and position.
				if(! depthInfo.same(record.getChromosomeNumber(),record.getPosition())){
					System.err.println("data mismatch :" +  record.getChromosomeNumber() +":" +  record.getPosition());
				}
				
			i++;	
			}
			// A row is written only once every queue has given a line; init() then frees the
			// position key for the next row.
			bufferedWriter.write(depthInfo.getStatus());
			bufferedWriter.newLine();
			depthInfo.init();
			// Progress goes to stderr every 10000 rows, starting with 0 after the first row.
			if(count%10000==0){System.err.println(count);}
			count++;
		}
	}
}
