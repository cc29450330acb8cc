/*
 * Holds one probe record as eleven string fields filled through setters. It renders the record
 * either as a comma-separated row in field declaration order or as a tab-separated name and
 * sequence pair. No field is checked or given a default, so any setter left uncalled shows up as
 * the text null in the output.
 */
package jp.ac.solsano.megabank.tools.iselectinput;

public class BeadData {
    String Locus_Name;
    String Target_Type;
    String Sequence;
    String Chromosome;
    String Coordinate;
    String Genome_Build_Version;
    String Source;
    String Source_Version;
    String Sequence_Orientation;
    String Plus_Minus;
    String Force_Infinium_I;


    public BeadData() {

    }

    public void setLocusName(String name) {
        Locus_Name = name;
    }

    public void setTargetType(String type) {
        Target_Type = type;
    }

    public void setSequence(String seq) {
        Sequence = seq;
    }

    public void setChromosome(String chromosome) {
        Chromosome = chromosome;
    }

    public void setCoordinate(String coordinate) {
        Coordinate = coordinate;
    }

    public void setGenomeBuildVersion(String version) {
        Genome_Build_Version = version;
    }

    public void setSource(String source) {
        Source = source;
    }

    public void setSourceVersion(String version) {
        Source_Version = version;
    }

    public void setSequenceOrientation(String orientation) {
        Sequence_Orientation = orientation;
    }

    public void setPlusMinus(String plusminus) {
        Plus_Minus = plusminus;
    }

    public void setForceInfiniumI(String force) {
        Force_Infinium_I = force;
    }

    @Override
    public String toString() {
        // Joins all eleven fields with commas and no quoting, so a comma inside any value would
        // shift every column after it.
        String s = Locus_Name + "," + Target_Type + "," + Sequence + "," + Chromosome + "," + Coordinate + ","
            + Genome_Build_Version + "," + Source + "," + Source_Version + "," + Sequence_Orientation + ","
            + Plus_Minus + "," + Force_Infinium_I;
        return s;
    }

    public String toSequenomString() {
        // Keeps only the locus name and the bracketed sequence, separated by a tab, and drops
        // every other field.
        String s = Locus_Name + "\t" + Sequence;
        return s;
    }

}
