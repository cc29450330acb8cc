package jp.ac.solsano.megabank.tools.iselectinput;

/**
 * One VCF record for a single ALT allele, every column kept as text.
 */
public class VCFData {
    String Chromosome;
    String Position;
    String Id;
    String Ref;
    String Alt;
    String Quality;
    String Filter;
    String Information;
    String Format;
    String Type;


    public VCFData() {

    }

    public void setChromosome(String chromosome) {
        Chromosome = chromosome;
    }

    public void setPosition(String position) {
        Position = position;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setRef(String ref) {
        Ref = ref;
    }

    public void setAlt(String alt) {
        Alt = alt;
    }

    public void setQuality(String quality) {
        Quality = quality;
    }

    public void setFilter(String filter) {
        Filter = filter;
    }

    public void setInformation(String information) {
        Information = information;
    }

    public void setFormat(String format) {
        Format = format;
    }

    /**
     * Classifies from REF and ALT: SNP when both are one base, INS when ALT is longer, DEL when
     * REF is longer, MNP for other changes of equal length.
     */
    public void setType() {
        if (Ref.length() == 1 && Alt.length() == 1) {
            Type = "SNP";
        } else if (Alt.length() > Ref.length()) {
            Type = "INS";
        } else if (Ref.length() > Alt.length()) {
            Type = "DEL";
        } else {
            Type = "MNP";
        }
    }

    public String getChromosome() {
        return Chromosome;
    }

    public String getPosition() {
        return Position;
    }

    public String getRef() {
        return Ref;
    }

    public String getAlt() {
        return Alt;
    }

    public String getType() {
        return Type;
    }

    public boolean isSNP() {
        return "SNP".equals(Type);
    }

    public boolean isInsertion() {
        return "INS".equals(Type);
    }

    public boolean isDeletion() {
        return "DEL".equals(Type);
    }
}
