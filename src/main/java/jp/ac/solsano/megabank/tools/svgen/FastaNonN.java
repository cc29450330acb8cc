/*
 * Loads a tab-separated list of regions, one per line as name, start, end and length. It answers
 * whether an address, or a start and end pair, falls inside any region of a given sequence. The
 * process exits if the file cannot be read. A read error is printed and keeps the lines loaded so
 * far, while a malformed line throws out of the constructor.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FastaNonN {
    
    Logger logger = Logger.getLogger("FastaNonN");

    private ArrayList<FastaNonNEntry> list;

    public FastaNonN(String filename) {
        list = new ArrayList<FastaNonNEntry>();
        // bed file
        File fileNonn = new File(filename);
        if ( ! fileNonn.exists() || ! fileNonn.canRead() ) {
            logger.error("file [" + filename + "] is not accessible");
            System.exit(-1);
        }
        
        try {
            BufferedReader nonn = new BufferedReader(new FileReader(fileNonn));

            String one_line = null;
            while ((one_line = nonn.readLine()) != null) {
                FastaNonNEntry entry = new FastaNonNEntry();
                entry.parse(one_line);
                add(entry);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void add(FastaNonNEntry entry) {
        list.add(entry);
    }
    
    public boolean isNonN(String chromosome, int address) {
        for ( FastaNonNEntry entry : list ) {
            if ( entry.getName().equals(chromosome) && entry.isNonN(address) == true ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True only if a single region holds both start and end; two adjacent regions together do not
     * count.
     */
    public boolean isNonN(String chromosome, int start, int end) {
        for ( FastaNonNEntry entry : list ) {
            if ( entry.getName().equals(chromosome) && entry.isNonN(start, end) == true ) {
                return true;
            }
        }
        return false;
    }

}
