/*
 * Checks that a set of VCF files hold the same number of records per chromosome, taking the first
 * file as the standard. Inputs come from a folder of .vcf and .vcf.gz files sorted by path, or
 * from a text file with one path per line. The file list is cut into groups of --threadfiles
 * consecutive files. Each group gets a FileHandler, which skips the headers while being built and
 * then, on a pool thread, counts lines per chromosome into its own rows of the shared
 * chrcountlist. The main thread polls every handler's finished flag, then compares each row with
 * row 0 and prints the files that differ.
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
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
* VCFの染色体ごとの行数を比較するツール
* <p>
* 先頭のファイルを基準に、染色体ごとの行数が異なるファイルを報告します。
 */
 
public class VCFDepthMergeDataCheck {

	public static final String DEFAULT_OUTPUT_FILE="stdout";

	/**アプリケーションの名前*/
	public static final String APPNAME="VCFDepthMergeDataCheck";
	
	/**デフォルトのOn/Offのような場合はこの値を使うようにする*/
	static final boolean DEFAULT_FLAG = false;
	
	/**バージョン番号*/
	static final String VERSION="1.0.1";
	
	/**インプットファイルのFilterクラス*/
	static FilenameFilter filter = new FilenameFilter(){
		// Only names ending in .vcf or .vcf.gz pass, so a name such as sample.vcf.gz.tbi is left
		// out.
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
	
	
	/**入力ファイル*/
	@Option(name="-i", aliases= "--input", usage="input VCF folder")
	private static String inputVCFFile;
	
	/**スレッドのファイル数*/
	static int DEFAULT_THEADFILES=1;
	/**
	 * Each handler reads its files one after another, so a larger value means fewer threads.
	 */
	@Option(name="-t", aliases="--threadfiles", usage="thread The number of files")
	private int threadfiles=DEFAULT_THEADFILES;
	
	/**デバックモード*/
	@Option(name="--debug", usage="enable debug mode")
	private boolean debug = DEFAULT_FLAG;
	
	/**
	 * Holds one row per input file, in list order, and one column per chromosome, in the order
	 * built in run(). It must be allocated before any FileHandler is built, since the constructor
	 * zeroes its rows. Each handler writes only its own rows.
	 */
	public int [][] chrcountlist ;
	
	/**
	 * ThreaderClass.
	 *
	 */
	class FileHandler implements Runnable{
		
		static final int QUEUE_MAX = 3000;
		static final int MAX_WAIT_TIME = 2;
		File files[];
		/**ファイルの番号*/
		int filesNumber[];
		BufferedReader bufferedReaders[];
		List<String> chr;
		volatile boolean finished=false;
		int threadid=0;
		/**スレッドで扱うファイルの数*/
		int threadfilescount=0;
		
		public boolean finished(){return finished;}
		/**コンストラク*/
		public FileHandler(int threadid,File file [],int filecount,List<String> chr) throws FileNotFoundException, IOException {
		
		// The last group takes whatever files remain. With 5 files and 2 per thread, handlers
		// start at 0, 2 and 4. For the one at 4, 4<=5 holds, so it gets 5-4=1 file; for the one at
		// 2, 4<=3 fails, so it gets 2.
		if(file.length-1<=filecount+(threadfiles-1)){
			threadfilescount= file.length-filecount;
		}else{
			threadfilescount =threadfiles;
		}
		
		System.err.println("THREAD"+threadid+":"+threadfilescount);
		files = new File[threadfilescount];
		filesNumber = new int[threadfilescount];
		this.chr=chr;
		for(int i=0;i<threadfilescount;i++){
			for(int j=0;j<this.chr.size();j++){
				chrcountlist[filecount+i][j]=0;
			}
		}
		bufferedReaders = new BufferedReader[threadfilescount];
		this.threadid=threadid;
		for(int i=0;i<threadfilescount;i++){
			files[i]=file[filecount+i];
			filesNumber[i]=filecount+i;
			System.err.println("THREAD"+threadid+":"+files[i].getName());
			// Names ending in gz are read through GZIPInputStream; the others go through a 1 MiB
			// buffered reader.
			if(files[i].toString().endsWith("gz")){
				bufferedReaders[i]=new BufferedReader(
						new InputStreamReader(
								new GZIPInputStream(new FileInputStream(files[i]))
								)
						);
			}else{
			bufferedReaders[i]= new BufferedReader(new FileReader(files[i]),1024*1024);
			}
			String text;
			// Reading up to and including the #CHROM line leaves each reader at the first data
			// record. A file without that line is read to its end, and all its counts stay 0.
			while((text= bufferedReaders[i].readLine())!=null){
				if(text.matches("^#CHROM.*")){
					break;
				}
			}
		}
		
		}
		
		@Override
		public void run() {
			try{
				for(int i=0;i<threadfilescount;i++){
					// The line read here is the first record; after that, each chromosome starts
					// from the line the previous one stopped at.
					String text = bufferedReaders[i].readLine();
					for(int j=0;j<chr.size();j++){
						// Matching the name plus a tab keeps chr1 from counting chr10 lines.
						int linecount=0;
						// Records must follow the order of the chromosome list: the first line that
						// is not of this chromosome (name and a tab) ends it and is kept for the next ones.
						while(text!=null && text.startsWith(chr.get(j)+"\t")){
							linecount++;
							text= bufferedReaders[i].readLine();
						}
						chrcountlist[filesNumber[i]][j]=linecount;
						if(debug){System.err.println(chr.get(j)+":"+chrcountlist[filesNumber[i]][j]);}
					}
				}
				// Counts are written before this volatile flag is set, so once the main thread
				// sees it set, it also sees this handler's rows.
				finished=true;
				for(int i=0;i<threadfilescount;i++){
					bufferedReaders[i].close();
				}
			} catch (IOException e) {
			e.printStackTrace();
			}
		}
	}
	
	/**
	 * メインメソット
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		VCFDepthMergeDataCheck app = new VCFDepthMergeDataCheck();
		CmdLineParser args_parser = new CmdLineParser(app);
		try {
			args_parser.parseArgument(args);
		} catch(CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("Example: java VCFDepthMergeDataCheck --input <VCF Dir> --theadfiles <NUMERIC>");
			args_parser.printUsage(System.out);
			return;
		}
		System.err.println("Appname:"+APPNAME);
		System.err.println("version:"+VERSION);
		app.run();
	}

	public void run() throws IOException,InterruptedException {
		
		// The fixed list runs chr1 to chr22, then chrX, chrY and chrM; its order is the column
		// order.
		List<String> chromosomes = new ArrayList<String>();
		for (int i = 1; i <= 22; i++) {
			chromosomes.add("chr" + i);
		}
		chromosomes.add("chrX");
		chromosomes.add("chrY");
		chromosomes.add("chrM");
		File files[];
		File dir = new File(inputVCFFile);
		if(dir.isDirectory()){
			// Sorting by path makes the first file in name order the standard, row 0.
			files=dir.listFiles(filter);
			Arrays.sort(files);
		}else{
			//IF IS FILE
			BufferedReader bufferedReaderFilelist = new BufferedReader(new FileReader(dir));
			String filename;
			List<File> filelist = new ArrayList<File>();
			// Each listed name is tried as given, then with .gz added, then both again relative to
			// the list file's folder. The first unresolved name ends the run before anything is
			// counted.
			while((filename=bufferedReaderFilelist.readLine())!=null){
				File file = new File(filename);
				File filebgzip = new File(filename+".gz");
				if(file.exists()){
					filelist.add(file);
					continue;
				}else if (filebgzip.exists()){
					filelist.add(filebgzip);
					continue;
				}
				 file = new File(dir.getParent()+"/"+filename);
				if(file.exists()){
					filelist.add(file);
					continue;
				}
				filebgzip = new File(dir.getParent()+"/"+filename+".gz");
				if(filebgzip.exists()){
					filelist.add(filebgzip);
					continue;
				}
				System.err.println("File exeit:" + file);
				return;
			}
			files = filelist.toArray(new File[filelist.size()]);
			bufferedReaderFilelist.close();
		}
		System.err.println("file count:"+ files.length);
		// A single file has nothing to compare with.
		if(files.length==1){
			System.err.println("There is only one file.");
			return;
		}
		
		chrcountlist=new int[files.length][chromosomes.size()];
		
		// This is rounded-up division: 5 files with 2 per thread give (5+1)/2=3 handlers.
		int thredcount=(files.length+threadfiles-1)/threadfiles;
		ExecutorService executors = Executors.newFixedThreadPool(thredcount);
		FileHandler fileHandlers[] = new FileHandler[thredcount];
		int j=0;
		for (int i = 0; i < thredcount; i++) {
			fileHandlers[i] = new FileHandler(i,files,j,chromosomes);
			j=j+threadfiles;
		}
		for (int i = 0; i < thredcount; i++) {
			executors.execute(fileHandlers[i]);
			Thread.sleep(100);
		}
		System.err.println("threadend:");
		boolean whileendflg;
		// This busy-waits until one pass finds every handler finished; the first unfinished
		// handler breaks the pass and starts it again.
		do{
			whileendflg=false;
			for( int c = 0; c < thredcount; c++){
				if(fileHandlers[c].finished()){
					whileendflg=true;

				}else{
					whileendflg = false;
					break;
				}
			}
		}while(!whileendflg);
		System.err.println("Standard File :"+files[0]);
		for(int sc=0;sc<chromosomes.size();sc++){
			System.err.print(chromosomes.get(sc)+" : "+chrcountlist[0][sc]+" ");
		}
		System.err.println();
		boolean errflg = true;
		for(int i=1;i<files.length;i++){
			// Arrays.equals compares every chromosome count of this file with file 0's, column by
			// column.
			if(!Arrays.equals(chrcountlist[0],chrcountlist[i])){
				System.err.println("ErrFILE:"+files[i]);
				for(int sc=0;sc<chromosomes.size();sc++){
					System.err.print(chromosomes.get(sc)+" : "+chrcountlist[i][sc]+" ");
					errflg = false;
				}
				System.err.println();
				
			}
		}
		// errflg stays true only if no file differed from file 0.
		if(errflg){
			System.err.println("They are all the file normalcy.");
		}
		executors.shutdown();
		while(!executors.isTerminated()){}
	}
}
