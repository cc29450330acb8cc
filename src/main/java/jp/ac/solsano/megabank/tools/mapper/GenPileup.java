package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;

/*
 * GenPileup.
 *
 *
 * 
 */
public class GenPileup extends RunJob {

    /**
     * Must be a sorted BAM for pileup.
     */
    String inputSortedBam;
    String outputPileup;

    public GenPileup(String inputSortedBam, String outputPileup) {
        this.inputSortedBam = inputSortedBam;
        this.outputPileup = outputPileup;
    }

    public String getInputSortedBam() {
        return inputSortedBam;
    }

    public String getOutputPileupFile() {
        return outputPileup;
    }

    
    public void run() {
        // The tool directory and "samtools" are joined with the platform separator, so the app
        // path is a directory here, not the binary. -o names the pileup file.
        String runCommand = getAppPath() + File.separator + "samtools mpileup -o "
                + getOutputPileupFile() + " " + getInputSortedBam();
        execExternalCommand(runCommand);
    }
}
