/*
 * Holds one sequence's name with its range in local coordinates, within the sequence, and in
 * global coordinates, where all sequences are laid end to end.
 */
package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

// for joining each SequenceRecord
public class SequenceRecord {
    Logger logger = Logger.getLogger("SequenceRecord");
    private String name;
    /**
     * SequenceRecordSet sets the local range to 1 through the sequence length.
     */
    private long local_start_address;
    private long local_end_address;
    private long global_start_address;
    private long global_end_address;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLocalStart() {
        return this.local_start_address;
    }

    public void setLocalStart(long start) {
        this.local_start_address = start;
    }

    public long getLocalEnd() {
        return this.local_end_address;
    }

    public void setLocalEnd(long end) {
        this. local_end_address = end;
    }

    public long getGlobalStart() {
        return this.global_start_address;
    }

    public void setGlobalStart(long start) {
        this.global_start_address = start;
    }

    public long getGlobalEnd() {
        return this.global_end_address;
    }

    public void setGlobalEnd(long end) {
        this.global_end_address = end;
    }

    /**
     * Both global bounds are inclusive: a record spanning 101-250 includes 101 and 250 and
     * excludes 251.
     */
    public boolean isInclude(long address) {
        if (this.global_start_address <= address &&
            address <= this.global_end_address) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String str = this.name + ":"
            + this.local_start_address
            + "-" + this.local_end_address;
        str += "(" + this.global_start_address + "-" + this.global_end_address + ")";
        return str;
    }

}
