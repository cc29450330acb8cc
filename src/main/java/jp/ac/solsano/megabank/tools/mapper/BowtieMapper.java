/*
 * Wraps bowtie: it can build an index via the -build binary, then maps with SAM output to
 * <outputName>.sam. Its three modes add the option text shown.
 */
package jp.ac.solsano.megabank.tools.mapper;

/**
 * BowtieMapper.
 *
 *
 *
 */
public class BowtieMapper extends AbstractMapper<BowtieMapper.MODE> {

    public static enum MODE implements AbstractMODE {

        original(""),
        best("-n 3 --best -q"),
        best_all("-n 3 --best -a -q");
        String option = "";

        private MODE(String option) {
            this.option = option;
        }

        @Override
        public String getOption() {
            return option;
        }
    }

    public BowtieMapper(MODE mode) {
        super(MapperType.bowtie, "", mode);
    }

    public BowtieMapper(String path, MODE mode) {
        super(MapperType.bowtie, path, mode);
    }

    public BowtieMapper() {
        super(MapperType.bowtie, "", MODE.original);
    }

    @Override
    public void mapProcess() {
        String step1, step2;
        if (createIndex) {
            // Same naming scheme as the bowtie2 wrapper: the app path plus "-build", with the
            // FASTA path used as the index basename.
            step1 = getAppPath() + "-build " + getIndexOption() + getFasta() + " " + getFasta();
            execExternalCommand(step1);
        }

        // Positional order is index basename, reads file, output file. --sam makes the output SAM,
        // as postProcess expects.
        step2 = getAppPath() + " -p " + getThread() + " --sam " + getMapOption() + " " + getFasta() + " " + getTargetFastq()
                + " " + getOutputName() + ".sam";
        execExternalCommand(step2);
    }


    @Override
    public MODE[] getModes() {
        return MODE.values();
    }
}
