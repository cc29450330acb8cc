package jp.ac.solsano.megabank.tools.svgen;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.sf.picard.reference.ReferenceSequence;

import org.apache.log4j.Logger;

/**
 * Applies structural variants from a BED file to the FASTA. Translocations are moved inside
 * fasta_data first, then every other variant is applied while the sequences are streamed base by
 * base.
 */
public class SVGenFasta {
    Logger logger = Logger.getLogger("SVGenFasta");
    Configuration config = Configuration.getInstance();
    private String fasta_file_name;
    private String bed_file_name;
    private FastaData fasta_data;

    public SVGenFasta() {
        fasta_file_name = this.config.getFastaFileName();
        bed_file_name = this.config.getBedFileName();

        fasta_data = new FastaData(fasta_file_name);
    }

    public void mainProcess() {
        ArrayList<SVBedInfo> svlist = createSVList(bed_file_name);
        // Sorting by sequence name, then start, then (stable) by the sequence's place in the
        // FASTA lets the overlap pass below compare each entry only with the last one kept. It
        // also lets SVProcessor consume the variants strictly in stream order.
        Collections.sort(svlist, new SVSortComparator());
        Collections.sort(svlist, new Comparator<SVBedInfo>() {
            @Override
            public int compare(SVBedInfo s, SVBedInfo t) {
                return Long.compare(fasta_data.getGlobalStartAddress(s.getRname()),
                        fasta_data.getGlobalStartAddress(t.getRname()));
            }
        });
        for (SVBedInfo sv : svlist) {
            logger.debug("after sort : " + sv);
        }

        long previous_start = 0;
        long previous_end = 0;
        long current_start = 0;
        long current_end = 0;
        String previous_rname = null;
        for (Iterator<SVBedInfo> iterator = svlist.iterator(); iterator
                .hasNext();) {
            SVBedInfo bed = iterator.next();
            current_start = bed.getStart();
            current_end = bed.getEnd();
            // Overlaps are looked for within one sequence; previous_end starts at -1 on each.
            if (!bed.getRname().equals(previous_rname)) {
                previous_rname = bed.getRname();
                previous_end = -1;
            }
            // An entry is kept only if it starts and ends after the end of the last kept entry
            // of its sequence, so an entry starting at 0 is kept when it comes first.
            if ((current_start <= previous_end) || (current_end <= previous_end)) {
                // duplicated
                iterator.remove();
            } else {
                previous_start = current_start;
                previous_end = current_end;
            }
        }

        // Order matters. SVProcessor.setSVList strips TRA entries from this same list, so
        // alterTran must see the list first.
        alterTran(svlist);
        alterOther(svlist);
    }

    /**
     * Expects tab-separated columns: rname, start, end, type, length, extra. A line whose first
     * field is empty or starts with '#' is skipped. A missing or unreadable file ends the program with status
     * 0. A non-numeric start, end or length throws NumberFormatException, which is not caught
     * here.
     */
    private ArrayList<SVBedInfo> createSVList(String sv_bed_file) {
        // check bed existence
        File bedFile = new File(sv_bed_file);
        if (!bedFile.exists() || !bedFile.canRead()) {
            logger.error("file [" + sv_bed_file + "] is not accessible");
            System.exit(0);
        }

        // open file
        ArrayList<SVBedInfo> svlist = new ArrayList<SVBedInfo>();
        BufferedReader bed = null;
        try {
            FileInputStream fis = new FileInputStream(sv_bed_file);
            DataInputStream dis = new DataInputStream(fis);
            bed = new BufferedReader(new InputStreamReader(dis));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // read from bed file (sv_bed_file)
        try {
            String line = null;
            while((line = bed.readLine()) != null) {
                String[] items = line.split("[\t\b]");
                if (items[0].isEmpty() || items[0].charAt(0) == '#') {
                    continue;
                }
                SVBedInfo svbi = new SVBedInfo();
                svbi.setRname(items[0]);
                svbi.setStart(Integer.parseInt(items[1]));
                svbi.setEnd(Integer.parseInt(items[2]));
                svbi.setType(SVType.str2type(items[3]));
                svbi.setLength(Integer.parseInt(items[4]));
                svbi.setExtra(items[5]);

                svlist.add(svbi);
                logger.debug("create mutation info : " + svbi);
                // A translocation also adds its paired entry, so both ends take part in sorting
                // and overlap removal.
                if (svbi.getType() == SVType.TRA) {
                    // for Paird-SV
                    SVBedInfo svbi_pair = svbi.getTransLocationPair();
                    logger.debug("create translocation pair : " + svbi_pair);
                    svlist.add(svbi_pair);
                }
                svbi = null;
            }
            bed.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return svlist;
    }

    /**
     * Every piece is removed before any is inserted, so no removal sees a sequence already changed
     * by an insertion. A null from remove contributes nothing.
     */
    private void alterTran(ArrayList<SVBedInfo> svlist) {
        ArrayList<TransLocationData> trans_data =
            new ArrayList<TransLocationData>();
        for (SVBedInfo svbedinfo : svlist) {
            if (svbedinfo.getType() == SVType.TRA) {
                TransLocationData tran = fasta_data.remove(svbedinfo);
                if (tran != null) {
                    trans_data.add(tran);
                }
            }
        }
        for (TransLocationData tran : trans_data) {
            fasta_data.insert(tran);
        }
    }

    private void alterOther(ArrayList<SVBedInfo> svlist) {
        logger.debug("alterOther start");
        SVProcessor processor = new SVProcessor();
        processor.setSVList(svlist);
        ReferenceSequence refseq = null;

        fasta_data.resetIterator();
        while ((refseq = fasta_data.nextSequence()) != null) {
            String refseq_name = refseq.getName();
            logger.debug("alterOther " + refseq_name);
            // Addresses restart at 0 for each sequence, so they line up with the per-sequence BED
            // coordinates checked in SVProcessor.
            int originalAddress = 0;

            processor.writeChromName(refseq_name);
            byte[] bases = refseq.getBases();
            for (byte original_base : bases) {
                Base base = new Base();
                base.setChromosome(refseq_name);
                base.setBase(original_base);
                base.setOriginalAddress(originalAddress++);
                processor.writeBase(base);
            }
            // The processor is closed once per sequence, not once after the whole file.
            processor.close();
        }
        logger.debug("alterOther end");

    }
}
