package jp.ac.solsano.megabank.tools.svgen;

/**
 * One translocated piece taken out of a sequence: where it came from, its bases and the SV
 * record that moves it.
 */
public class TransLocationData {
    private String rname;
    private long start;
    private long end;
    private byte[] bytes;
    private SVBedInfo svbedinfo;

    public void setRname(String rname) {
        this.rname = rname;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public SVBedInfo getSVBedInfo() {
        return svbedinfo;
    }

    public void setSVBedInfo(SVBedInfo svbedinfo) {
        this.svbedinfo = svbedinfo;
    }
}
