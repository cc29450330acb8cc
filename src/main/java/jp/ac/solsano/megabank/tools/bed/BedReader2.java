/*
 * Streams tab-separated interval records from a file one at a time, always holding one record read
 * ahead, so hasNext only checks whether that lookahead is null. next hands out the lookahead and
 * reads the following line. If the sorting check is on, it also notes each chromosome it leaves,
 * so it can report a return to one already left. intersect and intersectBaseScores walk the same
 * lookahead forward for a series of query intervals, which must come in the file's order.
 * intersect can also keep the records it passes in a list, so later queries on the same chromosome
 * can match them again. Lines are read either in BED layout or in bedGraph layout, where the
 * fourth column is the score.
 */
package jp.ac.solsano.megabank.tools.bed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import net.sf.picard.PicardException;
import net.sf.picard.io.IoUtil;
import net.sf.samtools.util.RuntimeIOException;

public class BedReader2 implements Iterator<BedData>,Iterable<BedData>{
	private final File fFile;
	private final BufferedReader reader;
	/**
	 * One-record lookahead; it is null once the file ends, a read fails or an empty line is read.
	 */
	private BedData nextRecord;
	/**
	 * Record last returned by next, compared with the new lookahead for the sorting check.
	 */
	private BedData prevrec;
	private int line=1;
	private boolean fCheckSorted=true;
	enum FormatType{BED,BEDGRAPH};
	private FormatType fFormatType=FormatType.BED;
	public void setSetCheckFormat(boolean flag){
		this.fCheckSorted=false;
	}

	/**
	 * The type comes from the name: a path ending in ".bedgraph" (case-sensitive) reads as
	 * BEDGRAPH, anything else as BED.
	 */
	public BedReader2(String file){
		this(new File(file),false,file.endsWith(".bedgraph")?FormatType.BEDGRAPH:FormatType.BED);
	}
	public BedReader2(String file,boolean cached){
		this(new File(file),cached,file.endsWith(".bedgraph")?FormatType.BEDGRAPH:FormatType.BED);
	}
	public BedReader2(String file,boolean cached, FormatType type){
		this(new File(file),cached,type);
	}
	public BedReader2(File file,boolean cached, FormatType type){
		try{
			this.fCached=cached;
			this.fFormatType=type;
			this.fFile=file;
			this.reader=IoUtil.openFileForBufferedReading(fFile);
			// The first record is read here, so a file with no data lines gives hasNext false
			// straight away.
			this.nextRecord=this.readNextRecord();
			System.err.println("Set "+fFile+" as "+fFormatType.name());
		}catch(IOException ex){
			throw new RuntimeIOException(ex);
		}
	}

	private BedData readNextRecord(){
		BedData bedData=new BedData();
		return this.readNextRecord(bedData);
	}

	/**
	 * Fills and returns the given object; each '#' comment line is skipped by recursing, so every
	 * consecutive comment line adds a stack frame.
	 */
	private BedData readNextRecord(BedData bedData){
		try{
			String data=this.reader.readLine();
			// An empty line is treated like end of file, so no records after a blank line are
			// read.
			if(data==null || data.length()==0){
				return null;
			}
			if(data.startsWith("#")){
				return this.readNextRecord(bedData);
			}
			// Columns 1 and 2 are parsed as ints; fewer than three columns or a non-numeric
			// coordinate throws an unchecked exception out of the constructor or next.
			String[] cells=data.split("\t");
			bedData.chr=cells[0];
			bedData.from=Integer.parseInt(cells[1]);
			bedData.to=Integer.parseInt(cells[2]);
			String uniqID="";
			String score="";
			String direction="";
			// Optional columns missing from the line stay empty strings; e.g. the BED line
			// "chr1\t5\t9" gives uniqID, score and direction all "".
			switch(this.fFormatType){
			case BED:
				if(cells.length>3) uniqID=cells[3];
				if(cells.length>4) score=cells[4];
				if(cells.length>5) direction=cells[5];
				break;
			case BEDGRAPH:
				if(cells.length>3) score=cells[3];
				break;
			}
			bedData.uniqID=uniqID;
			bedData.score=score;
			bedData.direction=direction;
			return bedData;
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public boolean hasNext(){
		return this.nextRecord!=null;
	}

	/**
	 * Chromosomes already left behind at a chromosome change, used to spot one that is left a
	 * second time.
	 */
	HashSet<String> fAlreadyCheckedChrHash=new HashSet<String>();
	@Override
	public BedData next(){
		if(!this.hasNext()){
			throw new NoSuchElementException("next() called when !hasNext()");
		}

		this.prevrec=this.nextRecord;

		this.nextRecord=this.readNextRecord();
		//! The bed file is not sorted !!!
		if(this.fCheckSorted && this.nextRecord!=null && this.prevrec!=null && !this.nextRecord.sameChr(this.prevrec) && prevrec.chr!=null){
			if(fAlreadyCheckedChrHash.contains(prevrec.chr)){
				System.err.println("The bed file is not sorted!!! Please sort");
				try {
					throw new Exception("The bed file is not sorted!!! Please sort before apply this application.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			fAlreadyCheckedChrHash.add(prevrec.chr);
		}

		return prevrec;
	};

	@Override
	public void remove(){
		throw new UnsupportedOperationException("Unsupported operation");
	};

	/**
	 * Returns this same object, so a for-each loop consumes the shared lookahead, and a second
	 * loop resumes where the first stopped instead of starting over.
	 */
	@Override
	public Iterator<BedData> iterator(){
		return this;
	}

	public void close(){
		try{
			this.reader.close();
		}catch(IOException e){
			throw new PicardException("IO problem in file " + this.fFile.getAbsolutePath(), e);
		}
	}

	public File getFile(){
		return this.fFile;
	}

	/**
	 * Set by the constructor or setCached; intersect reads it to decide whether records it passes
	 * are kept.
	 */
	boolean fCached=false;
	public void setCached(boolean flag){
		this.fCached=flag;
	}
	public boolean isCached() {
		return this.fCached;
	}

	/**
	 * Records passed by intersect, newest first because each is added at the head.
	 */
	public LinkedList<BedData> fCachedBedDataList=new LinkedList<BedData>();
	LinkedList<BedData> getCachedBedDataList(){
		return this.fCachedBedDataList;
	}

	/** chromosome of the last query */
	private String fQueryChr;

	/**
	 * When the queries move on to another chromosome, skips the records still on the one they
	 * left; the file and the queries are sorted with the same chromosome order.
	 */
	private void skipLeftChromosome(BedData data) {
		// Only a change of query chromosome triggers the skip; the first query just records its
		// chromosome.
		if(fQueryChr!=null && !fQueryChr.equals(data.chr)){
			while(this.hasNext() && nextRecord.chr.equals(fQueryChr)){
				this.next();
			}
		}
		fQueryChr=data.chr;
	}

	public List<BedData> intersect(BedData data) {
		List<BedData> datalist=new ArrayList<BedData>();
		LinkedList<BedData> cachedBedDataList=getCachedBedDataList();
		BedData cdata=null;
		// Cached records are scanned newest first; if the cache holds another chromosome it is
		// dropped instead of scanned.
		if(this.isCached() && cachedBedDataList.size() > 0){
			if(cachedBedDataList.getFirst().sameChr(data)){
				for(Iterator<BedData> it=cachedBedDataList.iterator();it.hasNext();){
					cdata=it.next();
					if(data.intersect(cdata)){
						datalist.add(cdata);
					}else if(cdata.prev(data)){
						break;
					}
				}
			}else{
				System.err.println("cache is cleared. ["+cachedBedDataList.getFirst().chr+"]");
				cachedBedDataList.clear();
			}
		}
		// The file scan continues from the lookahead, so matches from the cache and from the file
		// end up in one list.
		skipLeftChromosome(data);
		while(this.hasNext()){
			// A record on another chromosome is left unread for the next query.
			if(!nextRecord.chr.equals(data.chr)){
				return datalist;
			}
			if(data.intersect(nextRecord)){
				cdata=this.next();
				if(this.isCached()){ // if isCached, add cached List
					cachedBedDataList.addFirst(cdata);
				}
				datalist.add(cdata);
			}else if(data.greater(nextRecord)){
				return datalist;
			}else{
				cdata=this.next();
				if(this.isCached()){ // if isCached, add cached List
					cachedBedDataList.addFirst(cdata);
				}
			}
		}
		return datalist;
	}

	/**
	 * Sums bases times score over overlapping records; e.g. 10 bases with score 2 adds 20. Like
	 * intersect, it stops without consuming at a chromosome change or at a record past data, so
	 * the next call sees that record.
	 */
	public long intersectBaseScores(BedData data) {
		long ans=0;
		BedData cdata=null;
		skipLeftChromosome(data);
		while(this.hasNext()){
			if(!data.sameChr(nextRecord) || data.greater(nextRecord)){
				return ans;
			}
			cdata=this.next();
			// Records passed before data is reached are consumed without adding anything and are
			// not cached, so a later query cannot count them.
			if(data.intersect(cdata)){
				ans+=cdata.getBases()*cdata.getScore();
			}
		}
		return ans;
	}

}
