/*
 * Holds one tab-separated VCF data line, split into its eight fixed columns, the FORMAT column and
 * the raw sample columns. The constructor and update both go through parse, so one object can be
 * reused for each line. The two compare methods order a record against another record, or against
 * a BED interval, by chromosome rank from a caller-supplied map and then by position. The sample
 * helpers find a FORMAT key's index and use it to pick the matching colon-separated field from a
 * sample. recordAsString joins the fields back into a tab-separated line.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.util.Map;

import jp.ac.solsano.megabank.tools.bed.BedData;

public class MVCFRecord {
    private String contig;          // CHROM
    private int position;           // POS
    private String ID;              // ID
    private String reference;       // REF
    private String[] alternativeAlleles;    // ALT
    private String qual;            // QUAL
    private String filter;          // FILTER
    private String info;            // INFO
    private String format;          // FORMAT
    private String[] samples;       // Samples
    
    /**
     * A null record leaves every field unset.
     */
    public MVCFRecord(String record) {
        parse(record);
    }
    
    // ##fileformat=VCFv4.1
    // ##FILTER=<ID=LowQual,Description="Low quality">
    // #CHROM      POS     ID    REF ALT     QUAL        FILTER    INFO    FORMAT              85_01
    // 62          63      .     C   A,C,A   18.4108    LowQual   AC=1,3,2,NS=6,DP=50 GT:GQ:DP:HQ      1/0:26:3:3,9      0/0:18:3:3,9 0/1:38:3:1,3,9      1/1:0:1:0,9      0/1:38:3:1,3,9      0/0:38:3:1,3,9
    private boolean parse(String record) {
        if (record == null) return false;
        
        // A line with fewer than nine columns makes the indexing below throw; split also drops
        // trailing empty columns.
        String[] elements = record.split("\t");
        
        contig = elements[0];
        position = Integer.parseInt(elements[1]);
        ID = elements[2];
        reference = elements[3];
        // Example: "A,C,A" gives three alternative alleles.
        alternativeAlleles = elements[4].split(",");
        qual = elements[5];
        filter = elements[6];
        info = elements[7];
        format = elements[8];
        
        // copy samples if any member
        samples = new String[elements.length - 9];
        // Columns from index 9 onward are samples: a 15-column line gives 6 samples, a 9-column
        // line gives none.
        int i = 0;
        for (int j = 9; j < elements.length; j++) {
            samples[i] = elements[j];
            i++;
        }
        
        return true;
    }
    
    /**
     * Negative when this record comes first; both contigs must be keys of chridmap, since a
     * missing key unboxes null and throws.
     */
    public int compare(Map<String, Integer> chridmap, MVCFRecord record) {
        // Get "chr" position difference
        int comp = chridmap.get(contig) - chridmap.get(record.contig);
        if (comp != 0) return comp;
        
        return position - record.position;
    }

    /**
     * Example with a BED interval 100-200 on the same chromosome: position 150 gives 0, 250 gives
     * 1 and 50 gives -1; an unmapped BED chromosome always gives 1.
     */
    public int compare(Map<String, Integer> chridmap, BedData bedData) {
        // return 1 if bedData does not have contig on chridmap
        if (!chridmap.containsKey(bedData.getChr())) return 1;
        
        // Get "chr" position difference
        int comp = chridmap.get(contig) - chridmap.get(bedData.getChr());
        if (comp != 0) return comp;
        
        // (bed_start <= vcf_position <= bed_end) is same 
        if (bedData.getStart() <= position && position <= bedData.getEnd()) return 0;
        
        // return 1 if vcf_position > bed_end: comparision
        if (position > bedData.getEnd()) return 1;
        
        // otherwise return -1
        return -1;
    }
    
    /**
     * Re-parses a new line into this object, replacing every field.
     */
    public boolean update(String line) {
        return parse(line);
    }
    
    public String getContig() {
        return contig;
    }
    
    public String contig() {
        return contig;
    }
    
    public int getPosition() {
        return position;
    }
    
    public int position() {
        return position;
    }
    
    public String getID() {
        return ID;
    }
    
    public String ID() {
        return ID;
    }
    
    public String getReference() {
        return reference;
    }
    
    public String reference() {
        return reference;
    }
    
    public String[] getAlternativeAlleles() {
        return alternativeAlleles;
    }
    
    public String[] alternativeAlleles() {
        return alternativeAlleles;
    }
    
    public String getQual() {
        return qual;
    }
    
    public String qual() {
        return qual;
    }
    
    public String getFilter() {
        return filter;
    }
    
    public String filter() {
        return filter;
    }
    
    public String getInfo() {
        return info;
    }
    
    public String getFormat() {
        return format;
    }

    public String format() {
        return format;
    }
    
    public String[] getSamples() {
        return samples;
    }
    
    public String getSample(int i) {
        return samples[i];
    }
    
    public String sample(int i) {
        return samples[i];
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // functions for sample info
    ////////////////////////////////////////////////////////////////////////////
    public int getFormatTypeNumber(String type) {
        // Example: FORMAT "GT:GQ:DP:HQ" and type "DP" give 2; a key that is absent gives -1.
        String[] formats = format.split(":");
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].compareTo(type) == 0) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Example: sample "0/1:38:3:1,3,9" with typeNumber 2 gives "3"; a sample with fewer fields
     * than typeNumber + 1 gives null.
     */
    public String getSampleData(int sampleNumber, int typeNumber) {
        if (typeNumber < 0) // including "getFormatTypeNumber" = -1
            return null;
        String[] elements = samples[sampleNumber].split(":");
        if (typeNumber >= elements.length)
            return null;
        return samples[sampleNumber].split(":")[typeNumber];
    }
    
    public String getFirstSampleFormatInfo(String type) {
        // The FORMAT key is looked up first, so a key that is absent returns null through the
        // typeNumber < 0 check.
        return getSampleData(0, getFormatTypeNumber(type));
    }
    
    /**
     * ALT values are joined with commas and the last one is followed by a tab; each sample is
     * prefixed with a tab after FORMAT.
     */
    public String recordAsString() {
        String string = contig + "\t" + position + "\t" + ID + "\t" + reference + "\t";
        for (int i = 0; i < alternativeAlleles.length; i++) {
            if (i < alternativeAlleles.length - 1) 
                string += alternativeAlleles[i] + ",";
            else
                string += alternativeAlleles[i] + "\t";
        }
        string += qual + "\t" + filter + "\t" +  info + "\t" + format;
        for (String sample : samples) {
            string += "\t" + sample;
        }
        return string;
    }

}
