/*
 * Static helpers around Picard and the SAM library. They sort and merge alignment files with index
 * creation, print BAM index statistics, split alignment files into FASTQ by mapping state, and
 * reverse-complement base bytes in place. The sort and merge helpers build Picard KEY=VALUE
 * argument arrays and return the tool's integer result. Every reader is opened with silent
 * validation so malformed records do not stop a pass.
 */
package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ac.solsano.megabank.common.FastqWriter;

import net.sf.picard.sam.MergeSamFiles;
import net.sf.picard.sam.SortSam;
import net.sf.samtools.BAMIndexMetaData;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * SamFactory.
 *
 *
 */
public class SamFactory {


    /**
     * Both the one- and two-argument SortBam forms default to coordinate order.
     */
    public static int SortBam(String input) {
        return SortBam(input, SAMFileHeader.SortOrder.coordinate);
    }

    public static int SortBam(String input, SAMFileHeader.SortOrder sortOrder) {
        // The output name is formed by plain replacement: "x.bam" becomes "xsorted.bam".
        String output = input.replace(".bam", "sorted.bam");
        return SortBam(input, output, sortOrder);
    }

    public static int SortBam(String inputBAM, String outputBAM) {
        return SortBam(inputBAM, outputBAM, SAMFileHeader.SortOrder.coordinate);
    }

    /**
     * Each input becomes its own INPUT= argument; the merged output is written in sortOrder with
     * an index, and the return value is the Picard tool's result.
     */
    public static int MergeSamFiles(String[] inputSamFiles, String outputSamFile, SAMFileHeader.SortOrder sortOrder) {
        List<String> inputlist = new ArrayList<String>();

        for (String inputSamFile : inputSamFiles) {
            inputlist.add("INPUT=" + inputSamFile);
        }
        inputlist.add("OUTPUT=" + outputSamFile);
        inputlist.add("SORT_ORDER=" + sortOrder.name());
        inputlist.add("CREATE_INDEX=true");
        inputlist.add("VALIDATION_STRINGENCY=SILENT");

        System.out.println("Now creating " + outputSamFile);

        return new MergeSamFiles().instanceMain(inputlist.toArray(new String[inputlist.size()]));

    }

    public static int SortBam(String inputBAM, String outputBAM, SAMFileHeader.SortOrder sortOrder) {
        System.out.println("Now creating sorted bam with index. [" + inputBAM + "=>" + outputBAM + "]");

        // Every sort requests an index; AbstractMapper relies on it for ViewSam, and
        // ChooseSoftClip's output carries it.
        return new SortSam().instanceMain(new String[]{"INPUT=" + inputBAM,
                    "OUTPUT=" + outputBAM,
                    "SORT_ORDER=" + sortOrder.name(),
                    "CREATE_INDEX=true",
                    "VALIDATION_STRINGENCY=SILENT"});

    }

    public static void ViewSam(String inputBAM) {
        System.out.println("Now calculate bam info. [" + inputBAM + "]");

        // Reads the BAM's index, so it needs a file that SortBam has indexed.
        BAMIndexMetaData.printIndexStats(new File(inputBAM));
    }

    /**
     * Unmapped reads go to unmappedFastq. Mapped reads go to mappedFastq only from their primary
     * alignment, so a read with secondary alignments appears once.
     */
    public static void extractMappedAndUnmappedAsFastq(String sortedBam, String mappedFastq, String unmappedFastq) {
        FastqWriter mappedWriter = new FastqWriter(mappedFastq);
        FastqWriter fastqWriter = new FastqWriter(unmappedFastq);
        SAMFileReader reader = new SAMFileReader(new File(sortedBam));
        reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        SAMRecordIterator it = reader.iterator();

        while (it.hasNext()) {
            SAMRecord record = it.next();
            if (record.getReadUnmappedFlag()) {
                fastqWriter.saveSAMRecord(record);
            } else if (!record.getNotPrimaryAlignmentFlag()) {
                mappedWriter.saveSAMRecord(record);
            }
        }
        reader.close();
        mappedWriter.close();
        fastqWriter.close();

    }

    /**
     * Single-output variant that keeps only unmapped reads.
     */
    public static void extractUnmappedAsFastq(String sortedBam, String outputFastq) {
        FastqWriter fastqWriter = new FastqWriter(outputFastq);
        SAMFileReader reader = new SAMFileReader(new File(sortedBam));
        reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

        SAMRecordIterator it = reader.iterator();

        while (it.hasNext()) {
            SAMRecord record = it.next();
            if (record.getReadUnmappedFlag()) {
                fastqWriter.saveSAMRecord(record);
            }
        }
        reader.close();
        fastqWriter.close();
    }

    /**
     * Reverses and complements in place, two ends per step. For "ACGTA", step 0 turns both end A
     * bases into T, step 1 swaps C and T into A and G, and the middle G becomes C, giving "TACGT".
     * An empty array is left as it is.
     */
    public static void reveseComplement(byte subseq[]) {
        int totalLength = subseq.length;
        int loop = totalLength / 2;

        // Both ends are complemented before the swap, with tmp holding one of them, so neither
        // value is overwritten before it is read.
        for (int i = 0; i < loop; ++i) {
            int from = i;
            int to = (totalLength - i - 1);
            byte tmp = invByte(subseq[from]);
            subseq[from] = invByte(subseq[to]);
            subseq[to] = tmp;
        }
        // the middle base of an odd-length sequence is complemented in place
        if (totalLength % 2 == 1) {
            subseq[loop] = invByte(subseq[loop]);
        }

    }

    /**
     * A, C, G and T are complemented, keeping their case (soft-masked bases stay lowercase). N and
     * any other byte pass through unchanged.
     */
    public static byte invByte(byte b) {
        switch (b) {
            case 'A':
                return 'T';
            case 'T':
                return 'A';
            case 'G':
                return 'C';
            case 'C':
                return 'G';
            case 'a':
                return 't';
            case 't':
                return 'a';
            case 'g':
                return 'c';
            case 'c':
                return 'g';
            default:
                return b;
        }
    }
}
