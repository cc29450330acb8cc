/*
 * Loads every sequence of an indexed reference FASTA into memory. For each sequence it keeps a
 * local range 1..length and a range on one global line that lays the sequences end to end in file
 * order. A random template pick draws a global address from a seeded Mersenne Twister and maps it
 * to a sequence and offset. The pick is rejected if the span runs past the sequence end or
 * contains N, and a kept span may be reverse-complemented. remove and insert cut and splice byte
 * ranges in the in-memory sequences. All name lookups share one list iterator, which nextSequence
 * advances and the other lookups reset.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.sf.picard.reference.FastaSequenceIndex;
import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.log4j.Logger;

public class FastaData {
    
    Logger logger = Logger.getLogger("FastaData");
    
    Configuration config = Configuration.getInstance();
    /**
     * The seed is read from Configuration when this object is built, so it must be set first; the
     * same seed and input give the same random picks.
     */
    private MersenneTwister mersenneTwister = new MersenneTwister(config.getSeed());
    
    private ArrayList<ReferenceSequence> list;       // FASTA sequences
    private ListIterator<ReferenceSequence> iterator;
    private ArrayList<SequenceRecord> seqrecords;
    
    /**
     * Sum of all sequence lengths; it is also the bound for getRandomAddress.
     */
    private long total_size = 0; // total gene size

    public FastaData(String filename) {
        list = new ArrayList<ReferenceSequence>();
        seqrecords = new ArrayList<SequenceRecord>();
        // Running end of the global line; each sequence starts one past it.
        long last_position = 0;
        
        // reference FASTA file
        File ref_fasta = new File(filename);
        if ( ! ref_fasta.exists() || ! ref_fasta.canRead() ) {
            logger.error("file [" + filename + "] is not accessible");
            System.exit(-1);
        }
        
        // reference FASTA index file
        File ref_fasta_index = new File(filename + ".fai");
        // The index must sit beside the FASTA file, named as the FASTA name plus .fai.
        FastaSequenceIndex fasta_index = new FastaSequenceIndex(ref_fasta_index);

        // FASTA reader
        IndexedFastaSequenceFile fastaReader = new IndexedFastaSequenceFile(ref_fasta, fasta_index);
        ReferenceSequence refseq = null;

        // load FASTA
        while ( (refseq = fastaReader.nextSequence()) != null ) {
            total_size += refseq.length();
            list.add(refseq);

            SequenceRecord seqrecord = new SequenceRecord();

            seqrecord.setName( refseq.getName() );
            // Example: sequences of lengths 100 and 50 get local ranges 1..100 and 1..50, and
            // global ranges 1..100 and 101..150.
            seqrecord.setLocalStart(1);
            seqrecord.setLocalEnd( refseq.length() );
            seqrecord.setGlobalStart(last_position + 1);
            seqrecord.setGlobalEnd(last_position + refseq.length());
            
            seqrecords.add(seqrecord);
            last_position += refseq.length();
        }
        
        // The iterator starts before the first sequence.
        this.iterator = list.listIterator();
    }

    
    //
    // iterator
    //
    public ReferenceSequence nextSequence() {
        // Advances the shared iterator and returns null once past the last sequence, until
        // resetIterator is called.
        if ( iterator.hasNext() ) {
            ReferenceSequence seq = iterator.next();
            return seq;
        } else {
            return null;
        }
    }
    
    public void resetIterator() {
        this.iterator = list.listIterator(0);
    }


    //
    // remove from SVBedInfo
    //
    public TransLocationData remove(SVBedInfo svbedinfo) {
        
        
        // Cuts the 0-based range [start, end) from the named sequence and replaces that sequence
        // in the list with the shortened one. It returns the cut bytes along with the name, range
        // and bed entry, or null if no sequence has that name. Positions are cast to int, so they
        // must fit in an int.
        logger.debug("enter remove");
        String rname = svbedinfo.getRname();
        logger.debug("rname:" + rname);
        long start = svbedinfo.getStart();
        long end = svbedinfo.getEnd();
        
        this.resetIterator();
        while (iterator.hasNext()) {
            ReferenceSequence seq = iterator.next();
            String seq_name = seq.getName();
            int seq_index = seq.getContigIndex();

            logger.debug("seqname-index:" + seq_name + "-" + seq_index);
            
            if ( ! rname.equals(seq_name)) continue;
            
            ArrayList<Byte> seq_orig_bytes = byte2ByteArray( seq.getBases() );
            
            // The helper deletes the range from seq_orig_bytes in place and returns the deleted
            // bytes, so seq_orig_bytes now holds the shortened sequence used below.
            ArrayList<Byte> seq_remove_bytes = remove(seq_orig_bytes, (int)start, (int)end);
            
            ReferenceSequence new_seq = new ReferenceSequence(rname, seq_index, ByteArray2byte(seq_orig_bytes));

            logger.debug(new_seq);
            
            // set is valid here because next was the last call on the iterator; it replaces the
            // sequence inside list.
            iterator.set(new_seq);
            
            // remove sequence
            TransLocationData tran = new TransLocationData();
            
            tran.setRname(rname);
            tran.setStart(start);
            tran.setEnd(end);
            tran.setBytes( ByteArray2byte(seq_remove_bytes) );
            tran.setSVBedInfo(svbedinfo);
            
            logger.debug(tran);
            
            return tran;
            
        }
        
        return null;
    }
    
    /**
     * Splices the bytes carried by tran into the sequence named in the bed entry's extra field, at
     * the offset given there, and replaces that sequence in the list. Nothing changes if no
     * sequence has that name.
     */
    public void insert(TransLocationData tran) {
        logger.debug("enter insert");

        SVBedInfo svbedinfo = tran.getSVBedInfo();
        String extra = svbedinfo.getExtra();
        // extra is expected in the form name:start:end. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric start or end throws
        // NumberFormatException.
        String[] extras = extra.split(":");

        String rname = extras[0];
        long start = Integer.parseInt(extras[1]);
        long end = Integer.parseInt(extras[2]);

        ArrayList<Byte> insert_bytes = byte2ByteArray( tran.getBytes() );
        
        this.resetIterator();
        
        while (iterator.hasNext()) {
            ReferenceSequence seq = iterator.next();
            String seq_name = seq.getName();
            int seq_index = seq.getContigIndex();
            
            if ( ! rname.equals(seq_name)) continue;
            
            ArrayList<Byte> seq_orig_bytes = byte2ByteArray( seq.getBases() );
            
            ArrayList<Byte> seq_new_bytes = insert(seq_orig_bytes, insert_bytes, (int)start);
            
            ReferenceSequence new_seq = new ReferenceSequence(rname, seq_index, ByteArray2byte(seq_new_bytes));

            iterator.set(new_seq);
            
            // Only the first sequence with a matching name is changed.
            break;
        }
    }
    

    // data:ArrayList of byte
    private ArrayList<Byte> remove(ArrayList<Byte> data, int start, int end) {
        // After the range checks, the loop removes elements from index start onward until end -
        // start of them are gone. Each removal shifts the next element down to the same index, so
        // the removed run is contiguous. Example: data ACGTAC with start 2 and end 5 removes G, T
        // and A, leaving ACC and returning GTA.
        if ( start < 0 || end < 0 ) throw new IllegalArgumentException("start or end value is minus");
        if ( start > end ) throw new IllegalArgumentException("start value greater than end value");
        if ( (end - start) > data.size() ) throw new IllegalArgumentException("range between start and end greater than data size");

        int copy_count = end - start;
        
        ArrayList<Byte> remove_data = new ArrayList<Byte>();
        
        ListIterator<Byte> iterator = data.listIterator();
        while ( iterator.hasNext() ) {
            int index = iterator.nextIndex();
            Byte b = iterator.next();
            if ( index >= start && copy_count-- > 0) {
                remove_data.add(b);
                iterator.remove();
            }
        }

        return remove_data;
    }

    
    // data: target, insert:insert, start: insert position 
    private ArrayList<Byte> insert(ArrayList<Byte> data, ArrayList<Byte> insert, int start) {
        // Builds a new list from data before index start, then all of insert, then the rest of
        // data. Example: data ACGT, insert TT, start 2 gives ACTTGT; a start equal to data.size()
        // appends at the end.
        if ( start < 0 ) throw new IllegalArgumentException("insert position is minus value");
        if ( start > data.size() ) throw new IllegalArgumentException("insert position is out of range range");

        ArrayList<Byte> result = new ArrayList<Byte>();
        
        ListIterator<Byte> data_iterator = data.listIterator();
        ListIterator<Byte> insert_iterator = insert.listIterator();

        int index = data_iterator.nextIndex();
        while ( index < start ) {
            result.add(data_iterator.next());
            index = data_iterator.nextIndex();
        }

        while ( insert_iterator.hasNext() ) {
            result.add(insert_iterator.next());
        }

        // use data region's position
        while ( data_iterator.hasNext() ) {
            result.add(data_iterator.next());
        }
        
        return result;
    }
    
    // utility functions
    private ArrayList<Byte> byte2ByteArray(byte[] byte_array) {
        ArrayList<Byte> Byte_array = new ArrayList<Byte>();
        for (byte b : byte_array ) {
            Byte_array.add( b );
        }
        return Byte_array;
    }
    
    private byte[] ByteArray2byte(ArrayList<Byte> Byte_array) {
        byte[] byte_array = new byte[Byte_array.size()];
        Iterator<Byte> iterator = Byte_array.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            byte_array[i++] = iterator.next().byteValue();
        }
        return byte_array;
    }
    

    
    
    /**
     * get the total size of reference sequence
     */
    public long getTotalSeqSize() {
        logger.debug("total size of FASTA : " + total_size);
        return total_size;
    }

    /**
     * get chromosome name that contains the global address
     */
    public String getChromosomeName(long address) {
        // Returns the name of the first record whose isInclude accepts the global address, or null
        // when none does.
        for ( SequenceRecord sr : seqrecords ) {
            if ( sr.isInclude(address) ) {
                return sr.getName();
            }
        }
        return null;
    }

    public SequenceRecord getAnotherChromosomeNameRandom(String chromosome) {
        int sequence_amount = seqrecords.size();
        // Makes up to 1000 random draws and returns null if none differs, as when every sequence
        // has the given name.
        int try_count = 1000;
        
        while ( try_count-- > 0 ) {
            // Picks a record index in 0..size-1.
            int t = Math.abs(mersenneTwister.nextInt()) % sequence_amount;
            SequenceRecord seqrecord = seqrecords.get(t);
            String another = seqrecord.getName();
            
            if ( ! another.equals(chromosome) ) {
                logger.debug("getAnotherChromosomeName IN:" + chromosome + " OUT:" + another);
                return seqrecord;
            }
        }
        return null;
    }

    /**
     * These four lookups use the first record with the given name and return 0 when none matches.
     */
    public long getLocalStartAddress(String chromosome) {
        for ( SequenceRecord sr : seqrecords ) {
            if ( chromosome.equals(sr.getName()) ) return sr.getLocalStart();
        }
        return 0;
    }

    public long getGlobalStartAddress(String chromosome) {
        for ( SequenceRecord sr : seqrecords ) {
            if ( chromosome.equals(sr.getName()) ) return sr.getGlobalStart();
        }
        return 0;
    }

    public long getLocalEndAddress(String chromosome) {
        for ( SequenceRecord sr : seqrecords ) {
            if ( chromosome.equals(sr.getName()) ) return sr.getLocalEnd();
        }
        return 0;
    }

    public long getGlobalEndAddress(String chromosome) {
        for ( SequenceRecord sr : seqrecords ) {
            if ( chromosome.equals(sr.getName()) ) return sr.getGlobalEnd();
        }
        return 0;
    }
    
    
    /**
     * get byte array of FASTA sequence
     */
    public byte[] getBase(String chromosome, int start, int end) {
        // Returns a copy of end - start bytes starting at 0-based offset start of the named
        // sequence. A zero-length range is widened to one byte, so start 10 and end 10 yield the
        // byte at offset 10. Returns null if the name is absent or end is past the sequence
        // length.
        logger.debug("getBase:input chromosome=" + chromosome + ":" + start + ":" + end);
        
        this.resetIterator();

        int length = end - start;
        if ( length == 0 ) length = 1;
        
        while (iterator.hasNext()) {
            ReferenceSequence refseq = iterator.next();
            String name = refseq.getName();
            logger.debug("getBase:name=" + name);
            if ( name.equals(chromosome) ) {
                byte[] bases = refseq.getBases();
                if ( end > bases.length ) {
                    logger.error("end exceed ref bases");
                    return null;
                }
                
                byte[] result = new byte[length];
                int j = 0;
                for ( int i = start; i < start + length; i++ ) {
                    result[j++] = bases[i];
                }
                return result;
            }
        }
        return null;
    }

    public TemplateData getTemplateDataRandom(int size) {

        // Retries random picks until a span of size bases ends before the sequence's local end and
        // holds no N. The process exits after 10000 failed picks.
        int chromosome_start = 0;
        int chromosome_end = 0;
        int start = 0;
        int end = 0;
        int error_count = 0;

        long address;
        String chromosome = null;

        while (true) {
            address = this.getRandomAddress();
            logger.debug("getTemplateDataRandom:address " + address);
            
            chromosome = this.getChromosomeName(address);

            chromosome_start = (int)this.getGlobalStartAddress(chromosome);
            // The local end equals the sequence length, because the local start is always 1, so
            // end is compared in per-sequence offsets.
            chromosome_end = (int)this.getLocalEndAddress(chromosome);

            // Example: with sequences of lengths 100 and 50, if address 120 maps to the second,
            // start is 120 - 101 = 19 and end is 19 + size. The pick is kept only if end is below
            // 50.
            start = (int)(address - chromosome_start);
            end = start + size;
            
            if ( end < chromosome_end && isNonN(chromosome, start, end) == true ) {
                break;
            }
            
            if ( ++error_count > 10000 ) {
                logger.error("can not create template data, fasta size is too small");
                System.exit(-1);
            }
        }

        TemplateData templateData = new TemplateData();

        templateData.setName(chromosome);
        
        // set chromosome/start/end
        templateData.setChromosomeStart( (int)this.getLocalStartAddress(chromosome) );
        templateData.setChromosomeEnd( (int)this.getLocalEndAddress(chromosome) );
        
        // start and end are 0-based offsets within the sequence, unlike the 1-based local range
        // stored above.
        templateData.setStart(start);
        templateData.setEnd(end);

        // get base
        byte[] bases = getBase(chromosome, start, end);

        // About half the templates are reverse-complemented and flagged as reversed.
        if ( this.onoff() ) {
            bases = Dna.reverse(bases);
            templateData.isReversed(true);
        }

        templateData.setBases(bases);
        
        return templateData;
    }
    
    public long getRandomAddress() {
        long address = 0;
        while ( address == 0) {
            // The result lies in 1..total_size-1, and zero is redrawn. total_size must be
            // positive, since a remainder by zero throws ArithmeticException.
            address = Math.abs(mersenneTwister.nextLong()) % total_size;
        }
        return address;
    }

    private boolean onoff() {
        long l = mersenneTwister.nextLong();
        // True for non-negative draws, giving roughly even odds.
        if ( l >= 0L ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans offsets from start up to end, clipped to the sequence length, and returns false at the
     * first N or n. Returns true when the range has no N or when no sequence has the name.
     */
    public boolean isNonN(String chromosome, int start, int end) {
        boolean result = true;

        this.resetIterator();

        while (iterator.hasNext()) {
            ReferenceSequence seq = iterator.next();
            String seq_name = seq.getName();

            if ( seq_name.equals(chromosome) ) {
                byte[] bases = seq.getBases();
                int length = bases.length;

                int nearest = Math.min(end, length);

                for ( int i = start; i < nearest; i++ ) {
                    if ( bases[i] == 'N'|| bases[i] == 'n' ) {
                        result = false;
                        return result;
                    }
                }
                return result;
            }
        }
        return result;
    }
}
