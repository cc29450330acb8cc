/*
 * Opens a buffered text file for one side of a read pair. The file is named after the FASTA file's
 * base name, with _1.fastq for left or _2.fastq for right. It is placed in save_dir when that is
 * an existing, writable directory, and in the working directory otherwise.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class FastqWriter {

    Logger logger = Logger.getLogger("FastqWriter");
    
    private File file;
    private PrintWriter writer;
    
    public FastqWriter(String fasta_file_name, String side, String save_dir) {
        String filename = "";

        // when save_dir is specified
        if ( save_dir != null ) {
            File save = new File(save_dir);
            if ( save.exists() && save.isDirectory() ) {
                if ( save.canWrite() ) {
                    filename = save_dir + "/";
                } else {
                    logger.error("--save_dir [" + save_dir + "] is not writable");
                }
            } else {
                logger.error("--save_dir [" + save_dir + "] is not exist");
            }
        }
        
        // get fastq filename from FASTA name
        File ff = new File(fasta_file_name);
        String fasta_file_basename = ff.getName();

        if ( side.equals("left") ) {
            // Example: FASTA /data/ref.fa, side left and save_dir out give out/ref.fa_1.fastq.
            filename += fasta_file_basename + "_1.fastq";
        } else if ( side.equals("right") ) {
            filename += fasta_file_basename + "_2.fastq";
        } else {
            logger.error("invalid side name : " + side);
        }
        
        try {
            file = new File(filename);
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the text as given, so callers supply line breaks; output reaches the file only when
     * the buffers flush or close is called.
     */
    public void write(String str) {
        writer.write(str);
    }
    
    public void close() {
        writer.close();
    }
}
