/*
 * Holds one nucleotide together with the chromosome name and address it came from. A new Base
 * holds byte 0 until setBase is called. setBase throws IllegalArgumentException for any byte other
 * than N, A, T, G or C in either case, so only those letters can be stored through it.
 */
package jp.ac.solsano.megabank.tools.svgen;

public class Base {
    private String chromosome;     // Chromosome name
    private int originalAddress;      // Gene sequence address of chromosome that contains the base
    private byte base;              // Base = [NATGC] in either case

    public String getChromosome() {
        return chromosome;
    }
    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }
    
    public int getOriginalAddress() {
        return originalAddress;
    }
    public void setOriginalAddress(int originalAddress) {
        this.originalAddress = originalAddress;
    }
    
    public byte getBase() {
        return base;
    }
    
    public void setBase(byte base) {
        if ( base != 'N' && base != 'n' && base != 'A' && base != 'a' && base != 'T' 
             && base != 't' && base != 'C' && base != 'c' && base != 'G' && base != 'g' )
            throw new IllegalArgumentException("[" + base + "] is not base");

        this.base = base;
    }
    
}
