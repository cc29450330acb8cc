/*
 * Merges per-sample heterozygous and homozygous counts over a shared set of intervals into
 * tab-separated tables. run reads a list of "file<TAB>sample" lines from stdin or a file. The
 * first listed count file defines the intervals, and each later file appends one count pair per
 * interval, matched by line position. outputResult then writes five TSVs from the intervals and
 * sample names held in the instance fields: hetero counts, homo counts, ratios, all columns, and
 * pooled totals.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class SimpleHeteroCountMerge {

	public static final String DEFAULT_OUTPUT_FILE="stdout";
	public static final String APPNAME="HeteroCountMerge";

	static final boolean DEFAULT_DEBUG_FLAG=false;

	/**
	 * command is only echoed by printConfig; run merges whatever its value.
	 */
	@Argument(index= 0 ,metaVar="CMD",required=true, usage="main command: merge")
	private String command="merge";
	@Option(name="--input" , usage="input heterocount list file: default stdin")
	private String inputListFile="stdin";
	@Option(name="--outputPrefix" , usage="save the output file as BED File default:stdout")
	private String saveFilePrefix=DEFAULT_OUTPUT_FILE;
	@Option(name="--debug", usage="enable debug mode:false")
	private boolean debug=DEFAULT_DEBUG_FLAG;

	public static void main(String[] args) throws IOException {
		SimpleHeteroCountMerge app = new SimpleHeteroCountMerge();
		CmdLineParser args_parser=new CmdLineParser(app);
		try{
			// On a parse error the usage is printed and the program returns without running.
			args_parser.parseArgument(args);
		}catch(CmdLineException e){
			System.err.println(e.getMessage());
			System.err.println("Example: java "  + APPNAME  + " count" + " --input <VCF> " + "--output <BED>");
			args_parser.printUsage(System.out);
			return;
		}

		app.printConfig();

		System.out.println(APPNAME + ":start " + new Date());
		app.run();

		System.out.println("HeteroCountMerge:end   " + new Date());
	}


	public void printConfig(){
		System.out.println("command:"+command);
		System.out.println("input:"+inputListFile);
		System.out.println("output prefix:"+saveFilePrefix);
	}

	/**
	 * One output row; the three lists are parallel, index i holding sample i from sampleList, with
	 * totalList[i] = hetero + homo.
	 */
	class IntervalInfo{
		String chr;
		int start;
		int end;
		List<Integer> heteroList=new ArrayList<Integer>();
		List<Integer> homoList=new ArrayList<Integer>();
		List<Integer> totalList=new ArrayList<Integer>();
		/**
		 * Pads dataSize zero pairs so the next addData lands at the index of the current sample.
		 */
		IntervalInfo(String chr,int start,int end,int dataSize){
			this.chr=chr;
			this.start=start;
			this.end=end;
			for(int i=0;i<dataSize;i++){
				addData(0,0);
			}
		}
		/**
		 * Per-sample hetero share; e.g. hetero 3, homo 1 gives 0.75, and a sample with total 0
		 * gives NaN instead of dividing.
		 */
		List<Double> getRatio(){
			ArrayList<Double> ans=new ArrayList<Double>();
			for(int i=0;i<totalList.size();i++){
				if(totalList.get(i)==0){
					ans.add(Double.NaN);
				}else{
					ans.add(1.0*heteroList.get(i)/( 1.0*totalList.get(i)));
				}
			}
			return ans;
		}
		void addData(int heteroCount,int homoCount){
			heteroList.add(heteroCount);
			homoList.add(homoCount);
			totalList.add( heteroCount + homoCount );
		}
		/**
		 * Returns true when current_chr sorts after chr; chrM and the mitochondrial alias map to
		 * chrZ, the "chr" prefix is dropped, and both numbers compare numerically (chr10 after
		 * chr2), else as strings ("X" after "1", so chr1 is before chrX and Z).
		 */
		private boolean compareChr(String current_chr,String chr){
			if(current_chr.equals("chrM"))
				current_chr="chrZ";
			if(chr.equals("chrM"))
				chr="chrZ";
			if(current_chr.equals("MtDNA_Asia_D1"))
				current_chr="chrZ";
			if(chr.equals("MtDNA_Asia_D1"))
				chr="chrZ";
			String current_chr_format=current_chr.replaceFirst("chr", "");
			String chr_format=chr.replaceFirst("chr", "");
			Integer current_chr_int=null;
			Integer chr_int=null;
			try{
				current_chr_int=Integer.parseInt(current_chr_format);
				chr_int=Integer.parseInt(chr_format);
			}catch(NumberFormatException ex){
				;
			}
			if( current_chr_int==null || chr_int==null ){
				return current_chr_format.compareTo(chr_format)>0;
			}			
			return current_chr_int-chr_int>0;

		}
		/**
		 * True when this interval lies after the given position: on the same chromosome only start
		 * is compared (end is ignored), otherwise compareChr orders the chromosomes.
		 */
		public boolean lessPos(String chr,int start,int end){
			if(this.chr.equals(chr)){
				return this.start>start;
			}
			return compareChr(this.chr,chr);
		}
		/**
		 * Mirror of lessPos: true when this interval lies before the given position.
		 */
		public boolean largePos(String chr,int start,int end){
			if(this.chr.equals(chr)){
				return this.start<start;
			}
			return compareChr(chr,this.chr);
		}
		/**
		 * Matches on chromosome and start only; end and stop are ignored.
		 */
		public boolean equalPos(String chr,int start,int stop){
			if(this.chr.equals(chr) && this.start==start){
				return true;
			}else{
				return false;
			}
		}
		/**
		 * Pooled ratio over all samples; e.g. pairs (3,1) and (0,4) give 3/8 = 0.375, and all-zero
		 * counts give NaN from 0.0/0.
		 */
		public double getTotalRatio(){
			int heteroTotal=0;
			int homoTotal=0;
			for(int i=0;i<totalList.size();i++){
				heteroTotal+=heteroList.get(i);
				homoTotal+=homoList.get(i);
			}
			int total=homoTotal + heteroTotal;
			return 1.0*heteroTotal/total;
		}
		public int getHeteroTotal(){
			int count=0;
			for(int i:heteroList){
				count+=i;
			}
			return count;
		}
		public int getHomoTotal(){
			int count=0;
			for(int i:homoList){
				count+=i;
			}
			return count;
		}
		public int getTotal(){
			return getHeteroTotal()+getHomoTotal();
		}

	};
	/**
	 * Row order is fixed by the first imported file; importData walks this list positionally for
	 * every later file.
	 */
	LinkedList<IntervalInfo> intervalInfoList=new LinkedList<IntervalInfo>();
	/**
	 * Column names, in import order, matching the index of each interval's lists.
	 */
	List<String> sampleList=new ArrayList<String>();
	public void importData(String filename,int count) throws IOException{
		File file=new File( filename );
		BufferedReader br;
		String line;
		// Any name ending in "gz" is read through gunzip; other names are read as plain text.
		if(filename.endsWith("gz"))
			br=new BufferedReader(new InputStreamReader(new GZIPInputStream(
					new FileInputStream(file))));
		else
			br=new BufferedReader(new FileReader(file));
		ListIterator<IntervalInfo> itr=intervalInfoList.listIterator();
		// The first file creates one IntervalInfo per line; count is 0 here, so no padding is
		// added.
		if(count==0){
			while( (line=br.readLine())!=null){
				String[] data=line.split("\t");
				String  chr=data[0];
				// Every line needs five tab fields with integers in fields 2 to 5; a header or
				// short line throws and aborts the run.
				int start=Integer.parseInt(data[1]);
				int end  =Integer.parseInt(data[2]);
				int hetero=Integer.parseInt(data[3]);
				int homo=Integer.parseInt(data[4]);

				IntervalInfo new_intervalInfo=new IntervalInfo(chr,start,end,count);
				new_intervalInfo.addData(hetero, homo);
				intervalInfoList.add(new_intervalInfo);
			}
		}else{
			// Later files are matched by line order, not by position; the asserts only run with
			// -ea, and extra lines make itr.next() throw NoSuchElementException.
			while( (line=br.readLine())!=null){
				String[] data=line.split("\t");
				String  chr=data[0];
				int start=Integer.parseInt(data[1]);
				int end  =Integer.parseInt(data[2]);
				int hetero=Integer.parseInt(data[3]);
				int homo=Integer.parseInt(data[4]);

				IntervalInfo interval=itr.next();
				assert interval.chr.equals( chr);
				assert interval.start == start;
				assert interval.end == end;
				interval.addData(hetero,homo);
			}
		}

		br.close();

	}
	public void run() throws IOException{
		File file=new File( this.inputListFile);
		BufferedReader br;
		String line;
		if("stdin".equals(inputListFile))
			br=new BufferedReader(new InputStreamReader(System.in));
		else if(inputListFile.endsWith("gz"))
			br=new BufferedReader(new InputStreamReader(new GZIPInputStream(
					new FileInputStream(file))));
		else
			br=new BufferedReader(new FileReader(file));
		// count rises on every list line, including skipped ones, so importData builds intervals
		// only for the file named on the first line.
		int count=0;
		while( (line=br.readLine())!=null){
			String[] data=line.split("\t");
			// Lines without exactly two fields are skipped but still counted.
			if( data.length==2){
				String heteroFile=data[0];
				String  sampleName=data[1];

				sampleList.add(sampleName);
				System.out.println("Now importing file:"+heteroFile);
				importData(heteroFile,count);
				System.out.println("Finished to import file:"+heteroFile);

			}
			count++;
			// Prints the running interval count after each list line.
			dump();
		}

		br.close();
		dump();

		// Tables are written only after all files are imported.
		outputResult();
	}
	/**
	 * Tab-joins numbers, e.g. [3, 0, 5] gives "3\t0\t5"; the list must be non-empty, since an
	 * empty one makes get(0) throw.
	 */
	public String join(List<? extends Number> list){
		StringBuffer buf=new StringBuffer();
		int i;
		for(i=0;i<list.size()-1;i++){
			buf.append(""+list.get(i));
			buf.append("\t");
		}
		buf.append(list.get(i));
		return buf.toString();
	}
	/**
	 * Tab-joins with a prefix, e.g. ["s1","s2"] with "hetero_" gives "hetero_s1\thetero_s2"; an
	 * empty list throws as in join.
	 */
	public String joins(List<String> list,String prefix){
		StringBuffer buf=new StringBuffer();
		int i;
		for(i=0;i<list.size()-1;i++){
			buf.append(prefix+list.get(i));
			buf.append("\t");
		}
		buf.append(prefix+list.get(i));
		return buf.toString();
	}
	/**
	 * Writes five files named saveFilePrefix plus a suffix, each with a header built from
	 * sampleList and then one row per interval in list order.
	 */
	public void outputResult() throws FileNotFoundException{
		String fileName="";

		PrintStream out=null;
		fileName=this.saveFilePrefix+"_hetero.tsv";
		System.out.println("Now writing to "+fileName);
		out=new PrintStream(new BufferedOutputStream(
				("stdout".equals(fileName)?System.out:new FileOutputStream(fileName))
			));
		out.println("chr\tstart\tend\t"+joins(sampleList,""));
		for(IntervalInfo interval:this.intervalInfoList){
			out.println( interval.chr+"\t"+
					interval.start+"\t"+
					interval.end+"\t"+
					join(interval.heteroList)
					);
		}
		out.close();
		fileName=this.saveFilePrefix+"_homo.tsv";
		System.out.println("Now writing to "+fileName);
		out=new PrintStream(new BufferedOutputStream(
				("stdout".equals(fileName)?System.out:new FileOutputStream(fileName))
			));
		out.println("chr\tstart\tend\t"+joins(sampleList,""));
		for(IntervalInfo interval:this.intervalInfoList){
			out.println( interval.chr+"\t"+
					interval.start+"\t"+
					interval.end+"\t"+
					join(interval.homoList)
					);
		}
		out.close();

		fileName=this.saveFilePrefix+"_ratio.tsv";
		System.out.println("Now writing to "+fileName);
		out=new PrintStream(new BufferedOutputStream(
				("stdout".equals(fileName)?System.out:new FileOutputStream(fileName))
			));
		// The last column is the pooled getTotalRatio across samples.
		out.println("chr\tstart\tend\t"+joins(sampleList,"")+"\t"+"ratio");
		for(IntervalInfo interval:this.intervalInfoList){
			out.println( interval.chr+"\t"+
					interval.start+"\t"+
					interval.end+"\t"+
					join(interval.getRatio())+"\t"+
					interval.getTotalRatio()
					);
		}
		out.close();

		fileName=this.saveFilePrefix+"_all.tsv";
		System.out.println("Now writing to "+fileName);
		out=new PrintStream(new BufferedOutputStream(
				("stdout".equals(fileName)?System.out:new FileOutputStream(fileName))
			));
		// Column blocks follow the per-sample blocks, in the same order as the values written per
		// row below.
		out.println("chr\tstart\tend\t"+
				joins(sampleList,"hetero_")+"\t"+
				joins(sampleList,"homo_")+"\t"+
				joins(sampleList,"total_")+"\t"+
				joins(sampleList,"ratio_")+"\t"+
				"homo_total"+"\t"+
				"hetero_total"+"\t"+
				"total"+"\t"+
				"ratio"
				);
		for(IntervalInfo interval:this.intervalInfoList){
			out.println( interval.chr+"\t"+
					interval.start+"\t"+
					interval.end+"\t"+
					join(interval.heteroList)+"\t"+
					join(interval.homoList)+"\t"+
					join(interval.totalList)+"\t"+
					join(interval.getRatio())+"\t"+
					interval.getHomoTotal()+"\t"+
					interval.getHeteroTotal()+"\t"+
					interval.getTotal()+"\t"+
					interval.getTotalRatio()
					);
		}
		out.close();
		fileName=this.saveFilePrefix+"_total.tsv";
		System.out.println("Now writing to "+fileName);
		out=new PrintStream(new BufferedOutputStream(
				("stdout".equals(fileName)?System.out:new FileOutputStream(fileName))
			));
		out.println("chr\tstart\tend\thomo_total\thetero_total\ttotal\tratio");
		for(IntervalInfo interval:this.intervalInfoList){
			out.println( interval.chr+"\t"+
					interval.start+"\t"+
					interval.end+"\t"+
					interval.getHomoTotal()+"\t"+
					interval.getHeteroTotal()+"\t"+
					interval.getTotal()+"\t"+
					interval.getTotalRatio()
					);
		}
		out.close();

	}
	/**
	 * Reports how many intervals are held so far.
	 */
	public void dump(){
		int total=intervalInfoList.size();
		System.out.println("total:"+total);
	}

}
