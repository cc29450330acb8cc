/*
 * Command-line tool that reads a SAM or BAM file through samtools, replaces each record's quality
 * string and writes the header and records as SAM text. main reads the options, sets the read
 * length, and builds the recalibrator list and the writer. ReCalibrate then splits every record
 * into twelve columns and flips reverse-strand reads into read order. It pools the calibrators'
 * candidate quality strings, merges them with SelectQuality, and restores the orientation before
 * writing.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_b;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;

import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.BQ_ReCalibrator;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Const;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Fragment_s;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.__Fragment;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.aln3.aln3;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class BQReCab_B {
    /**
     * Filled once in main; ReCalibrate asks each entry for candidates for every record.
     */
    static ArrayList<BQ_ReCalibrator> Calibrators;
    public static Options __op;
    public static void main(String args[]){
        __op = new Options();
        __op.addOption("o", "outfile", true, "output-files");
        __op.addOption("i", "infile", true, "input-pileupfile");
        __op.addOption("t", "table", true, "recalibration table");
        __op.addOption("l", "length", true, "read-length");
        BasicParser parser = new BasicParser();
        Writer of;
        try {
            CommandLine cl = parser.parse(__op, args);
            // Load Settings
            if (cl.hasOption('l')) {
                // Set before the calibrator is built; without -l the default in Const stays.
                Const.ReadLength = Integer.parseInt(cl.getOptionValue('l'));
            }
            Calibrators = new ArrayList<BQ_ReCalibrator>();
            // Add Re-Calibrator
            Calibrators.add(new aln3(cl.getOptionValue('t')));
            // Prepare Output
            if (cl.hasOption('o')) {
                of = new FileWriter(cl.getOptionValue('o'));
            }
            else {
                of = new PrintWriter(System.out);
            }
            ReCalibrate(cl.getOptionValue('i'), of);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void ReCalibrate(String filename, Writer of) {
        // Reader
        try {
            ArrayList<String> candidates = new ArrayList<String>();
            SAMFileReader reader = new SAMFileReader(new File(filename));
            // SILENT lets records that fail samtools validation through instead of aborting the
            // read.
            reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
            SAMRecordIterator iterator = reader.iterator();
            Object[] obj = new Object[2];
            String parsed[] = new String[12]; 
            // {0} takes the text up to the first tab and {1} takes the rest, so each parse peels
            // off one column.
            MessageFormat parser = new MessageFormat("{0}\t{1}");
            SAMFileHeader header = reader.getFileHeader();
            of.write(header.getTextHeader());

            // Main Statement
            while(iterator.hasNext()){
                SAMRecord current = iterator.next();
                // getSAMString ends with the line end, which is not part of the last column.
                String line = current.getSAMString().replaceAll("[\r\n]+$", "");
                // Parsing Fragment
                boolean isReverse = current.getReadNegativeStrandFlag();
                int i = 0;
                obj = parser.parse(line);
                parsed[i++] = obj[0].toString();
                // For exactly 11 columns the loop ends at i == 10 with the quality string in
                // obj[1]. With tags it ends at i == 11, and obj[1] holds all the tags with their
                // tabs.
                while((i < 11) && (obj[1].toString().indexOf('\t') != -1) ){
                    obj = parser.parse(obj[1].toString());
                    parsed[i++] = obj[0].toString();
                }
                // Column 11 stays empty when there are no tags, so getAll writes no trailing tab.
                if (i > 10) {
                    parsed[11] = obj[1].toString();
                }
                else {
                    parsed[11] = "";
                    parsed[10] = obj[1].toString();
                }
                // Transform Fragment if reversed
                if (isReverse) { // Special Treatment: Reverse
                    parsed[10] = new String(new StringBuffer(parsed[10]).reverse());
                    // Reverse & complement of Sequence
                    StringBuffer tmp = new StringBuffer(parsed[9]).reverse();
                    __Fragment.toComplement(tmp);
                    parsed[9] = new String(tmp);
                }
                Fragment_s frag = new Fragment_s(parsed[0], parsed[1], parsed[2], parsed[3], parsed[4], parsed[5], parsed[6], parsed[7], parsed[8], parsed[9], parsed[10], parsed[11]);
                // Send Fragment to Recalibrators
                for (BQ_ReCalibrator b : Calibrators) {
                    // Candidates from all calibrators are pooled here, and the list is cleared
                    // after each record so the next record starts empty.
                    candidates.addAll(b.Recalibrator(frag));
                }
                // Compress
                String rq = SelectQuality(candidates, frag.Qual);
                frag.setQual(rq);
                // Inverse again
                if (isReverse) {
                    // Overrides the quality set just above and rebuilds the sequence from the
                    // flipped parsed[9], so the record is written in SAM orientation again.
                    frag.setQual(new String(new StringBuffer(rq).reverse()));
                    // Reverse & complement of Sequence
                    StringBuffer tmp = new StringBuffer(parsed[9]).reverse();
                    __Fragment.toComplement(tmp);
                    parsed[9] = new String(tmp);
                    frag.setSeq(parsed[9]);
                }
                // Write output
                candidates.clear();
                of.write(frag.getAll()+"\n");
            }
            of.close();
            iterator.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps the highest character at each position, with '!' (quality 0) as the floor; a winning
     * 'y' falls back to base. The length comes from the first candidate, so the list must be
     * non-empty and no candidate or base may be shorter. Example: "5A" and "9y" give '9', then
     * base.charAt(1).
     */
    private static String SelectQuality(ArrayList<String> candidates, String base) {
        StringBuffer ret = new StringBuffer();
        char tmp;
        for (int i = 0; i < candidates.get(0).length(); i++) {
            tmp = '!';
            for (String s : candidates) {
                if (s.charAt(i) > tmp) {
                    tmp = s.charAt(i);
                }
            }
            if (tmp == 'y') {
                tmp = base.charAt(i);
            }
            ret.append(tmp);
        }
        return new String(ret);
    }
}
