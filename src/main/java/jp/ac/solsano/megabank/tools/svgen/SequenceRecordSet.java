/*
 * Builds one SequenceRecord per entry of the FASTA's sequence dictionary. Each gets one-based,
 * inclusive local and global ranges, and the global ranges follow each other in dictionary order
 * with no gap. Without a dictionary, the program stops with status -1.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.picard.reference.FastaSequenceFile;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.log4j.Logger;

// for facilitating each Sequence seemless like a molecule.
public class SequenceRecordSet {
    Logger logger = Logger.getLogger("SequenceRecordSet");
    Configuration config = Configuration.getInstance();
    private ArrayList<SequenceRecord> seqrecords;
    private MersenneTwister mersenneTwister;

    @Deprecated
    public SequenceRecordSet(String filename) {
        // The configured seed is replaced at once by the current time, so draws from this
        // generator differ between runs.
        mersenneTwister = new MersenneTwister(config.getSeed());

        // current time as seed
        mersenneTwister.setSeed(System.nanoTime());

        File file = new File(filename);
        // The true flag cuts names at the first whitespace; getSequenceDictionary returns null
        // when no dictionary is found.
        FastaSequenceFile fasta = new FastaSequenceFile(file, true);
        SAMSequenceDictionary dict = fasta.getSequenceDictionary();
        if (dict == null) {
            try {
                String dictionary_name = file.getCanonicalPath();
                // The expected dictionary path is the FASTA path with its last extension replaced,
                // e.g. /data/ref.fa becomes /data/ref.dict; it is only logged.
                dictionary_name =
                    dictionary_name.substring(0, dictionary_name.lastIndexOf('.'))
                    + ".dict";

                logger.error("SAMRecordDictionary [" + dictionary_name + "] does not exist.");
                logger.error("Exec java -jar CreateSequenceDictionary.jar");

            } catch (IOException e) {
                e.printStackTrace();
            }
            System.exit(-1);
        }

        seqrecords = new ArrayList<SequenceRecord>();
        List<SAMSequenceRecord> records = dict.getSequences();
        // last_position holds the bases placed so far, so lengths 100 and 50 give local 1-100 with
        // global 1-100, then local 1-50 with global 101-150.
        long last_position = 0;
        for(SAMSequenceRecord record : records) {
            SequenceRecord sr = new SequenceRecord();
            sr.setName(record.getSequenceName());
            sr.setLocalStart(1);
            sr.setLocalEnd(record.getSequenceLength());
            sr.setGlobalStart(last_position+1);
            sr.setGlobalEnd(last_position+record.getSequenceLength());
            seqrecords.add(sr);
            last_position += record.getSequenceLength();
        }
        for (SequenceRecord sr : seqrecords) {
            logger.debug("SequenceRecord:"+sr);
        }
    }
}
