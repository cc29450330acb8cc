package jp.ac.solsano.megabank.tools.svgen;

/**
 * Writes to standard output, not to a file.
 */
public class FASTAWriter {

    Configuration config = Configuration.getInstance();
    
    /**
     * A width of 0 or less never equals the counter, so lines never wrap.
     */
    final int LINE_WIDTH = config.getFastaLineWidth(); // Line length of base sequence per one line written in FASTA format
    
    int basesPerLine = 0; // Number of bases per line
    private boolean justAfterWriteCR = false; // flag that immediately after writing CR, this false on write()
    
    public void writeChromName(String chrom) {
        System.out.println(">" + chrom);
    }
    
    public void writeBase(Base base) {
        
        System.out.print( (char)base.getBase() );
        justAfterWriteCR = false;
        ++basesPerLine;
        if ( basesPerLine == LINE_WIDTH ) {
            System.out.println("");
            justAfterWriteCR = true;
            basesPerLine = 0;
        }
    }

    /**
     * Ends the last partial line but adds no blank line when the last base already filled a line.
     * Resetting the count lets the next chromosome start a fresh line.
     */
    public void close() {
        // When immediately after writing CR, doesn't write CR
        if ( ! justAfterWriteCR ) System.out.println("");
        basesPerLine = 0;
    }

}
