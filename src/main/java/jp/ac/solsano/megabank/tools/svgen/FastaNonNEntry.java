/*
 * Holds one region read from a tab-separated line and tests addresses against its inclusive
 * start..end range; the stored length is parsed and printed but not used in the tests.
 */
package jp.ac.solsano.megabank.tools.svgen;

public class FastaNonNEntry {
    
    private String chromosome;
    private int start;
    private int end;
    private int length;
    
    public FastaNonNEntry() {
    }

    public boolean isNonN(int address) {
        if ( start <= address && address <= end ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Because the range is contiguous, checking both ends is enough. For an entry 100..200, (150,
     * 200) is inside and (150, 201) is not; a start above the end throws IllegalArgumentException.
     */
    public boolean isNonN(int start_address, int end_address) {
        if ( start_address > end_address ) {
            throw new IllegalArgumentException("end address is lower than start address");
        }
        
        if ( this.isNonN(start_address) && this.isNonN(end_address) ) {
            return true;
        } else {
            return false;
        }
    }
    
    public void parse(String line) {
        // Fields are taken by position, so the line needs at least four tab-separated fields, with
        // fields two to four numeric.
        String[] items = line.split("\t");
        this.setName(items[0]);
        this.setStart(Integer.parseInt(items[1]));
        this.setEnd(Integer.parseInt(items[2]));
        this.setLength(Integer.parseInt(items[3]));
    }
    
    @Override
    public String toString() {
        String str = chromosome + ":" + start + ":" + end + ":" + length;
        return str;
    }
    
    public String getName() {
        return chromosome;
    }
    
    public void setName(String chromosome) {
        this.chromosome = chromosome;
    }
    
    public int getStart() {
        return start;
    }
    
    public void setStart(int start) {
        this.start = start;
    }
    
    public int getEnd() {
        return end;
    }
    
    public void setEnd(int end) {
        this.end = end;
    }
    
    public int getLength() {
        return length;
    }
    
    public void setLength(int length) {
        this.length = length;
    }

}
