/*
 * Wraps bowtie2: it can build an index with the companion -build binary, then aligns unpaired
 * reads to <outputName>.sam. The mode enum supplies the preset flags.
 */
package jp.ac.solsano.megabank.tools.mapper;

/**
 * Bowtie2Mapper.
 *
 *
 *
 */
public class Bowtie2Mapper extends AbstractMapper<Bowtie2Mapper.MODE> {

    /**
     * The names encode the flags. _clip picks a local-mode preset, _all adds -a to report all
     * alignments, and _top10 adds -k 10 for up to ten alignments per read.
     */
    public static enum MODE implements AbstractMODE {

        original(""),
        // end-to-end mode
        ultrafast("--very-fast"),
        fast("--fast"),
        sensitive("--sensitive"),
        very_sensitive("--very-sensitive"),
        // local mode
        ultrafast_clip("--very-fast-local"),
        fast_clip("--fast-local"),
        sensitive_clip("--sensitive-local"),
        very_sensitive_clip("--very-sensitive-local"),
        // some combination
        ultrafast_all("--very-fast -a"),
        fast_all("--fast -a"),
        sensitive_all("--sensitive -a"),
        very_sensitive_all("--very-sensitive -a"),
        ultrafast_clip_all("--very-fast-local -a"),
        fast_clip_all("--fast-local -a"),
        sensitive_clip_all("--sensitive-local -a"),
        very_sensitive_clip_all("--very-sensitive-local -a"),
        ultrafast_top10("--very-fast -k 10"),
        fast_top10("--fast -k 10"),
        sensitive_top10("--sensitive -k 10"),
        very_sensitive_top10("--very-sensitive -k 10"),
        ultrafast_clip_top10("--very-fast-local -k 10"),
        fast_clip_top10("--fast-local -k 10"),
        sensitive_clip_top10("--sensitive-local -k 10"),
        very_sensitive_clip_top10("--very-sensitive-local -k 10");
        String option = "";

        private MODE(String option) {
            this.option = option;
        }

        @Override
        public String getOption() {
            return option;
        }
    }

    public Bowtie2Mapper(MODE mode) {
        super(MapperType.bowtie2, "", mode);
    }

    public Bowtie2Mapper(String path, MODE mode) {
        super(MapperType.bowtie2, path, mode);
    }

    public Bowtie2Mapper() {
        super(MapperType.bowtie2, "", MODE.original);
    }

    @Override
    public void mapProcess() {
        String step1, step2;
        if (createIndex) {
            // Appending "-build" to the app path names the index builder, e.g. "/opt/bowtie2"
            // becomes "/opt/bowtie2-build". The index option is joined straight onto the FASTA
            // path, so a non-empty value needs its own trailing space. The FASTA path doubles as
            // the index basename.
            step1 = getAppPath() + "-build " + getIndexOption() + getFasta() + " " + getFasta();
            execExternalCommand(step1);
        }

        // -x uses the same basename as the build step, so mapping with createIndex false needs an
        // index built earlier under that name.
        step2 = getAppPath() + " -p " + getThread() + " " + getMapOption() + " -x " + getFasta() + " -U " + getTargetFastq()
                + " -S " + getOutputName() + ".sam";
        execExternalCommand(step2);
        // e.g.  ./bowtie2 -p 8  -x human_g1k_v37.fasta.gz  -U QC_SEQ/SRR062641_1.subseq.fastq -S SRR062641_1.subseq.sam
    }

    @Override
    public MODE[] getModes() {
        return MODE.values();
    }
}
