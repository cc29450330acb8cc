/*
 * Command-line tool that copies alignments with a long soft clip from chosen regions of an
 * alignment file into a sorted, indexed BAM. Regions come from a BED file if --bedfile is given,
 * otherwise from --chr, --start and --end. For each region the input is reopened and queried for
 * overlapping records, and a record is written when its longest soft clip exceeds --minsize. A
 * shared set keeps a record from being judged twice when regions overlap. Output goes first,
 * unsorted, to <BAM>.tmp, which is then coordinate-sorted into the requested file and deleted.
 */
package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ac.solsano.megabank.sam.SamRecordSet;
import jp.ac.solsano.megabank.tools.bed.BedData;
import jp.ac.solsano.megabank.tools.bed.BedReader2;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * ChooseSoftClipAndCreateBam.
 *
 *
 */
public class ChooseSoftClip {

    @Argument(index = 0, metaVar = "SAM", required = true, usage = "target SAM file")
    private String nameSamFile;
    @Argument(index = 1, metaVar = "BAM", required = true, usage = "target BAM file")
    private String outputBamFile;
    @Option(name = "--chr", usage = "chromosome name")
    private String chromosome;
    @Option(name = "--start", usage = "start address")
    private int start_address;
    @Option(name = "--end", usage = "end address")
    private int end_address;
    /**
     * Defaults to 0, so without the option any soft clip of one base or more qualifies.
     */
    @Option(name = "--minsize", usage = "minimum softclip size")
    private int minsize;
    @Option(name = "--bedfile", usage = "bedfile to inform break points") 
    private String bedfile; 

    
    public void chooseSoftClip() {
        
    }
    
    /**
     * Arguments are parsed into a fresh instance, and processing runs on that instance; on a parse
     * error only the usage is printed.
     */
    public void instanceMain(String[] argv) {
        ChooseSoftClip scc = new ChooseSoftClip();
        CmdLineParser args_parser = new CmdLineParser(scc);

        try {
            args_parser.parseArgument(argv);
        } catch (CmdLineException e) {
            args_parser.printUsage(System.out);
            return;
        }

        scc.doProcess();

    }

    /**
     * @param argv the command line arguments
     */
    public static void main(String[] argv) {
        ChooseSoftClip scc = new ChooseSoftClip();
        scc.instanceMain(argv);
        
    }
    
    private void doProcess() {
        // Records arrive in region order rather than coordinate order, so they go to this
        // temporary file first and are sorted into outputBamFile at the end.
        String outputTmpBamFile = outputBamFile + ".tmp";
        BAMFileWriter Bamwriter = new BAMFileWriter(new File(outputTmpBamFile));


        SAMFileReader reader = new SAMFileReader(new File(nameSamFile));
        reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        List<BedData> bedDataList = new ArrayList<BedData>();

        if (bedfile != null) {
            BedReader2 bedReader = new BedReader2(bedfile);
            bedReader.setSetCheckFormat(false);
            while (bedReader.hasNext()) {
                BedData bedData = bedReader.next();
                // BED starts are 0-based; queryOverlapping takes 1-based starts.
                bedDataList.add(new BedData(bedData.getChr(), bedData.getStart() + 1, bedData.getEnd()));
            }
            bedReader.close();
        } else {
           // Without a BED file the single region comes from the options; unset options leave a
           // null chromosome and 0 for both addresses.
           bedDataList.add(new BedData(chromosome, start_address, end_address));
        }
      
        // Set before setHeader so the header written to the temporary file declares it unsorted;
        // the rest of the header is taken from the input.
        Bamwriter.setSortOrder(SAMFileHeader.SortOrder.unsorted, false);
        Bamwriter.setHeader(reader.getFileHeader());
        // Tracks records already seen across all regions, so a record overlapping two regions is
        // written once.
        SamRecordSet samRecordSet = new SamRecordSet();
        for (BedData bedData : bedDataList) {
            // A new reader is opened for each region, because the previous region's iterator is
            // left open and a reader allows only one open iterator at a time. queryOverlapping
            // also needs an index for the input file.
            reader.close();
            reader = new SAMFileReader(new File(nameSamFile));
            reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
            System.out.println("Trying to create bam:"+bedData.dumpString().toString());
            SAMRecordIterator itr = reader.queryOverlapping(bedData.getChr(), bedData.getStart(), bedData.getEnd());
            int count = 0;
            int total = 0;
            while (itr.hasNext()) {
                SAMRecord record = itr.next();
                total++;
                Cigar cigar = record.getCigar();
                int maxSoftClipLength = 0;
                boolean existFlag = false;

                // The duplicate check runs before the soft-clip test, so a record seen in an
                // earlier region is skipped whether or not it was written.
                if (samRecordSet.contains(record)) {
                    System.out.println("already used.");
                    continue;
                }
                samRecordSet.add(record);



                // Scans soft-clip elements for one longer than minsize. With CIGAR 5S90M10S and
                // minsize 8, 5 becomes the running maximum but is not above 8. Then 10 is larger,
                // becomes the maximum and exceeds 8, so the record is kept.
                for (CigarElement cigarElement : cigar.getCigarElements()) {
                    if (cigarElement.getOperator() != CigarOperator.SOFT_CLIP) {
                        continue;
                    }
                    int size = cigarElement.getLength();
                    // Only a clip longer than the best so far can change the outcome, because the
                    // threshold test applies to the running maximum.
                    if (maxSoftClipLength >= size) {
                        continue;
                    }
                    maxSoftClipLength = size;
                    if (maxSoftClipLength > minsize) {
                        existFlag = true;
                        break;
                    }
                }
                if (existFlag) {
                    count++;

                    Bamwriter.addAlignment(record);

                }
            }
            // count is the records written for this region; total is every record the query
            // returned, including ones skipped as already used.
            System.out.println("total hit:" + count + "/" + total);
        }

        reader.close();
        // Closing the writer completes the temporary BAM before the sort reads it.
        Bamwriter.close();
        samRecordSet.clear();

        // sort the temporary bam and create its index

        SamFactory.SortBam(outputTmpBamFile, outputBamFile);
        // The temporary file is removed after SortBam has read it into the sorted output.
        new File(outputTmpBamFile).delete();

    }
}
