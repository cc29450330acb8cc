/*
 * Base for the external read-mapper wrappers: it holds the reference FASTA, read FASTQ, output
 * name, mode and flags that subclasses read when building their shell commands. doWork fixes the
 * call order: preProcess, then the subclass's mapProcess, which is expected to write
 * <outputName>.sam, then postProcess, which sorts that SAM into <outputName>.sorted.bam with an
 * index and may delete the SAM, print index statistics and write a pileup. Setters must be called
 * before doWork, since every step reads the fields at run time. setMode also overwrites any map
 * option set earlier.
 */
package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;

import net.sf.samtools.SAMFileHeader;

/**
 * AbstractMapper.
 *
 *
 */
public abstract class AbstractMapper<T extends AbstractMODE> extends RunJob {

    
    /**
     * Option text spliced into the mapping command; setMode replaces it with the mode's option,
     * padded by a space on each side.
     */
    String mapOption = "";
    String indexOption = "";
    /**
     * Read by the subclasses' mapProcess: when true, the reference index is built before mapping.
     */
    boolean createIndex = true;
    /**
     * Any value but unsorted turns on the sort step in postProcess, and that sort is always by
     * coordinate, whatever value is set here.
     */
    SAMFileHeader.SortOrder createSortedBam = SAMFileHeader.SortOrder.coordinate;
    boolean removeSam = true;
    boolean showBamInfo = true;
    boolean createPileup = false;
    String outputName = "mapped";
    String fastq = "bp.fastq";
    String fasta = "bp.fa";
    AbstractMODE mode;

    MapperType mapperType;

    /**
     * setMode runs here, so mode must be non-null or getOption throws a NullPointerException.
     */
    public AbstractMapper(MapperType mapperType, String path, AbstractMODE mode) {
        this.mapperType = mapperType;
        setAppPath(path);
        setMode(mode);
    }

    public MapperType getMapperType() {
        return mapperType;
    }

    public AbstractMODE getMode() {
        return mode;
    }

    public void setMode(AbstractMODE mode) {
        this.mode = mode;
        // The padding keeps the option apart from neighbouring tokens even where a command builder
        // adds no spaces; an empty option gives two spaces.
        setMapOption(" "+mode.getOption()+" ");
    }

    public String getModeName() {
        return mode.name();
    }

    public String getModeOption() {
        return mode.getOption();
    }

    public void setFasta(String fasta) {
        this.fasta = fasta;
    }

    public String getFasta() {
        return this.fasta;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setCreatePileup(boolean createPileup) {
        this.createPileup = createPileup;
    }

    public void setOutputName(String outputName) {
        // Strips the listed extensions so the name is a bare prefix: "run1.sorted.bam" becomes
        // "run1". The .sorted forms go first; if ".bam" were removed first, "run1.sorted" would
        // remain. Each replace removes every occurrence, not only a trailing one.
        this.outputName = outputName.replace(".sorted.sam", "")
                .replace(".sorted.bam", "")
                .replace(".sam", "")
                .replace(".bam", "");
    }

    public void setTargetFastq(String fastq) {
        this.fastq = fastq;
    }

    public String getTargetFastq() {
        return fastq;
    }

    public void setIndexOption(String indexOption) {
        this.indexOption = indexOption;
    }

    public String getIndexOption() {
        return indexOption;
    }

    public void setMapOption(String mapOption) {
        this.mapOption = mapOption;
    }

    public String getMapOption() {
        return mapOption;
    }

    public void createIndex(boolean createIndex) {
        this.createIndex = createIndex;
    }

    public abstract void mapProcess();

    /**
     * Final so every mapper runs the same three stages; postProcess depends on mapProcess having
     * written <outputName>.sam.
     */
    public final void doWork() {
        preProcess();
        mapProcess();
        postProcess();
    }

    public void setCreateSortedBam(SAMFileHeader.SortOrder createSortedBam) {
        this.createSortedBam = createSortedBam;
    }

    public void setRemoveSam(boolean removeSam) {
        this.removeSam = removeSam;
    }

    public void showBamInfo(boolean showBamInfo) {
        this.showBamInfo = showBamInfo;
    }

    public void postProcess() {
        // Sorting gates every later step: deletion, statistics and pileup all need the sorted BAM.
        boolean sorted = createSortedBam != SAMFileHeader.SortOrder.unsorted;
        if (sorted) {
            SamFactory.SortBam(getOutputName() + ".sam", getOutputName() + ".sorted.bam");
        }

        // Runs after the sort has read the SAM, so the deletion does not remove its input. Without
        // the sort the SAM is the only output, so it stays.
        if (removeSam && sorted) {
            new File(getOutputName() + ".sam").delete();
        }

        if (showBamInfo && sorted) {
            // Prints index statistics, which needs the index that SortBam creates.
            SamFactory.ViewSam(getOutputName() + ".sorted.bam");
        }
        if (createPileup && sorted) {
            // The pileup reads the sorted BAM made above and writes <outputName>.pileup.
            GenPileup genPileup = new GenPileup(getOutputName() + ".sorted.bam", getOutputName() + ".pileup");
            genPileup.run();
        }

    }

    /**
     * Returns every mode of the concrete mapper so that callers such as MapAll can iterate over
     * them.
     */
    public abstract T[] getModes();
}
