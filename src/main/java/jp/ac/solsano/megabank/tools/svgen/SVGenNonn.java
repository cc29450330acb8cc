/*
 * Prints each run of bases other than 'N' or 'n' in every sequence of a FASTA file. mainProcess
 * reads the sequences one by one, listNonN scans each for runs, and add_entry collects them in
 * entry_list. sort_print then orders them by sequence name and start and prints name, start, end
 * and length, separated by tabs. Runs are zero-based, half-open intervals.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.apache.log4j.Logger;

public class SVGenNonn {
    Logger logger = Logger.getLogger("SVGenNonn");
    Configuration config = Configuration.getInstance();
    private String fastaName;
    private ArrayList<NonNEntry> entry_list;

    public SVGenNonn() {
        fastaName = this.config.getFastaFileName();
    }

    public void mainProcess() {
        try {
            File file = new File(fastaName);
            // A missing or unreadable file ends the program with status -1 before anything is
            // read.
            if (!file.exists() || !file.canRead()) {
                logger.error("file [" + fastaName + "] is not accessible");
                System.exit(-1);
            }
            IndexedFastaSequenceFile fasta =
                new IndexedFastaSequenceFile(file);
            ReferenceSequence refsec = null;
            entry_list = new ArrayList<NonNEntry>();
            while (true) {
                refsec = fasta.nextSequence();
                if (refsec == null) {
                    break;
                }
                String seqname = refsec.getName();
                int length = refsec.length();
                byte[] bases = refsec.getBases();
                listNonN(seqname, bases, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        sort_print();

    }

    /**
     * Tracks whether the previous base was N. A run opens at the first non-N base after an N and
     * closes at the next N, so NNACGNNT of length 8 records [2,5) and [7,8).
     */
    private void listNonN(String seqname, byte[] bases, int length) {
        // Starting as if an N came before index 0 lets a sequence that begins with a non-N base
        // open a run at 0.
        boolean isN = true;
        int start_nonn = 0;
        for(int i=0; i<length; i++) {
            byte b = bases[i];
            if (b == 'n' || b == 'N') {
                if (!isN) {
                    // non-N --> N transition
                    add_entry(seqname, start_nonn, i);
                }
                isN = true;
            } else {
                // N --> non-N transition
                if (isN) {
                    start_nonn = i;
                }
                isN = false;
            }
        }
        // A run still open at the end closes at length, so a sequence with no N yields one entry
        // from 0 to length; an empty sequence yields none.
        if (!isN) {
            add_entry(seqname, start_nonn, length);
        }
    }

    private void add_entry(String seqname, int start, int end) {
        NonNEntry entry = new NonNEntry();
        entry.setName(seqname);
        entry.setStart(start);
        entry.setEnd(end);
        entry_list.add(entry);
    }

    private void sort_print() {
        // Names compare as plain strings, so chr10 sorts before chr2 rather than in FASTA order.
        Collections.sort(entry_list,
                         new Comparator<NonNEntry>() {
                             @Override
                             public int compare(NonNEntry e1, NonNEntry e2) {
                                 int rc = 0;
                                 rc = e1.getName().compareTo(e2.getName());
                                 if (rc == 0) {
                                     rc = Integer.compare(e1.getStart(), e2.getStart());
                                 }
                                 return rc;
                             }
                         });
        for (NonNEntry e : entry_list) {
            print_entry(e.getName(), e.getStart(), e.getEnd());
        }
    }


    private void print_entry(String seqname, int start, int end) {
        // end is exclusive, so end-start is the run length: [2,5) prints 2, 5 and 3.
        System.out.println(seqname + "\t" + start + "\t" + end
                           + "\t" + (end-start));
    }

    private class NonNEntry {
        private String name;
        private int start;
        private int end;

        public String getName() {
            return name;
        }
        public void setName(String s) {
            this.name = s;
        }
        public int getStart() {
            return start;
        }
        public void setStart(int s) {
            this.start = s;
        }
        public int getEnd() {
            return end;
        }
        public void setEnd(int e) {
            this.end = e;
        }
    }
}
