/*
 * Reads a tab-separated paired-region file one record ahead and serves it as an iterator of
 * BedDataPE, optionally warning when a chromosome reappears after another one. intersect answers
 * overlap queries by consuming records from the stream in file order. When caching is on, it keeps
 * each consumed record in a list that later queries on the same chromosome rescan first. Queries
 * therefore need to arrive in the file's order, and records consumed while caching is off cannot
 * be returned again.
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

// reading big bed file
public class BedPEReader implements Iterator<BedDataPE>, Iterable<BedDataPE> {

    private final File fFile;
    private final BufferedReader reader;
    /**
     * Look-ahead record, null once the file ends or a blank line is read; hasNext() tests only
     * this.
     */
    private BedDataPE nextRecord;
    private BedDataPE  prevrec;
    
    private int line          = 1;
    private boolean fCheckSorted = true;
  
    
    public void setSetCheckFormat(boolean flag){
      fCheckSorted = false;
    } 
    
    public BedPEReader(final File file) {
      this(file,true);
    }

    public BedPEReader(final File file,boolean cached) {
        try {
            // The field initializer for fCached runs before this body, so the value passed here is
            // the one kept.
            this.fCached = cached;
            this.fFile = file;
            this.reader = IoUtil.openFileForBufferedReading(this.fFile);

            nextRecord = readNextRecord();
        } catch (IOException ex) {
            throw new RuntimeIOException(ex);
        }
    }


    private BedDataPE readNextRecord(){
      BedDataPE bedDataPE = new BedDataPE();
      return readNextRecord(bedDataPE);
    }
    
    /**
     * Needs at least ten tab-separated columns: fewer throws ArrayIndexOutOfBoundsException and a
     * non-numeric position throws NumberFormatException. A blank line returns null, which ends
     * iteration even if lines follow.
     */
    private BedDataPE readNextRecord(BedDataPE bedData){
      try{
        String data = reader.readLine();
        if(data==null|| data.length()==0) return null;
        String [] cells= data.split("\t");
        bedData.chr = cells[0];
        bedData.from = Integer.parseInt(cells[1]);
        bedData.to  = Integer.parseInt(cells[2]);
        
        bedData.chr2 = cells[3];
        bedData.from2 = Integer.parseInt(cells[4]);
        bedData.to2  = Integer.parseInt(cells[5]);
        
        bedData.uniqID = cells[6];
        bedData.score = cells[7];
        bedData.direction = cells[8];
        bedData.direction2 = cells [9]; 
        return bedData;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }
    
    
    public boolean hasNext() {
        return this.nextRecord != null;
    }
    
    HashSet<String> fAlreadyCheckedChrHash = new HashSet<String>();
    

    public BedDataPE next() {
        if (!hasNext()) {
            throw new NoSuchElementException("next() called when !hasNext()");
        }
        // Hands back the current record and reads the next one, so the sort check compares the
        // record being returned with the one after it.
        this.prevrec = this.nextRecord;
        this.nextRecord = readNextRecord();
        
        if(fCheckSorted){
          
          // At each chromosome change the outgoing chromosome is remembered; leaving an already
          // remembered chromosome again means its records are split, which is reported while
          // iteration continues.
          if(this.nextRecord !=null && this.prevrec!=null && !this.nextRecord.sameChr(this.prevrec)){
            // in case of prevrec.chr == null, it means both chr are null;
            if(this.prevrec.chr!=null){
              if(fAlreadyCheckedChrHash.contains(this.prevrec.chr)){
                System.err.println("The bed file is not sorted!!! Please sort");
                try {
                  throw new Exception("The bed file is not sorted!!! Please sort before apply this application.");
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              fAlreadyCheckedChrHash.add(this.prevrec.chr);
            }
          }
        }
        
        return this.prevrec;
    }

    public void remove() {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public Iterator<BedDataPE> iterator() {
        return this;
    }

    
    
    public void close() {
        try {
            this.reader.close();
        } catch (IOException e) {
            throw new PicardException("IO problem in file " + this.fFile.getAbsolutePath(), e);
        }
    }

    public File getFile() {
        return fFile;
    }
    
    // for cached bed data
    boolean fCached =false;
    public void setCached(boolean flag){
      this.fCached = flag;
    }
     
    public boolean isCached(){
      return this.fCached ;
    }
    
    /**
     * Newest records go to the front; the list grows with the records consumed on one chromosome
     * and is emptied only when a query arrives for another chromosome.
     */
    public LinkedList<BedDataPE> fCachedBedDataList = new LinkedList<BedDataPE>();
    LinkedList<BedDataPE> getCachedBedDataList(){
      return fCachedBedDataList;
    }
    
    public List<BedDataPE> intersect(BedData data, IntersectType intersectType){
      List<BedDataPE> datalist = new ArrayList<BedDataPE>();
      BedDataPE cdata;
      
      LinkedList<BedDataPE> cachedBedDataList = getCachedBedDataList();
      //**** cached data part
      if(isCached()){
        if(cachedBedDataList.size()>0){
          // Cached records are scanned newest first, and the scan stops at the first
          // non-overlapping record for which cdata.prev(data) holds.
          if(cachedBedDataList.getFirst().sameChr(data)){
            Iterator<BedDataPE> cachedIterator = cachedBedDataList.iterator();
            while(cachedIterator.hasNext()){
              cdata = cachedIterator.next();

              if(cdata.intersect(data,intersectType)) {
                datalist.add(cdata);
              } else {
                if(cdata.prev(data)){
                  break;
                }
              }
            }
          } else {
            System.out.println("cache is cleared. ["+cachedBedDataList.getFirst().chr +"]");
            cachedBedDataList.clear();
            // reset cache
          }
        }
      }
      
      // reading bed file until chr is going to be different.
      while(hasNext()){

        // Reading stops at the first record on another chromosome and leaves it as nextRecord for
        // later queries.
        if(!nextRecord.chr.equals(data.chr)) break;

        // Overlapping records are consumed, cached and returned; when data.greater(nextRecord)
        // holds, the record is left unread for the next query, otherwise it is consumed and kept
        // only if caching is on.
        if(nextRecord.intersect(data, intersectType) ){
          cdata = next();
          if(isCached()){
            cachedBedDataList.addFirst(cdata);
          }
          datalist.add(cdata);
        } else if(data.greater(nextRecord)){
          //** data is greater than nextRecord, so stop reading
          break;
        } else {
          //** data is less than nextRecord, so just forward to next data. (populate cache)
          cdata = next();
          if(isCached()){
            cachedBedDataList.addFirst(cdata);
          }
        }      
      }
      return datalist;
    }
}
