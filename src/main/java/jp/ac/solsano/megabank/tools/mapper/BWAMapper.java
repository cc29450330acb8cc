/*
 * Drives BWA in three external steps. An optional index build comes first. aln then aligns the
 * reads into <outputName>.sai, and samse converts that file into <outputName>.sam for the base
 * class's postProcess. The app path is the bwa binary itself, with subcommands appended.
 */
package jp.ac.solsano.megabank.tools.mapper;

/**
 * BWAMapper.
 *
 *
 *
 */
public class BWAMapper extends AbstractMapper<BWAMapper.MODE> {

    /**
     * Modes add either no option or -N to the aln call.
     */
    public static enum MODE implements AbstractMODE {

        original(""),
        all("-N");

        String option = "";

        private MODE(String option) {
            this.option = option;
        }

        @Override
        public String getOption() {
            return option;
        }
    }

    public BWAMapper(MODE mode) {
        super(MapperType.bwa, "", mode);
    }

    public BWAMapper(String path, MODE mode) {
        super(MapperType.bwa, path, mode);
    }

    public BWAMapper(String path) {
        super(MapperType.bwa, path, MODE.original);
    }

    public BWAMapper() {
        super(MapperType.bwa, "", MODE.original);
    }

    @Override
    public void mapProcess() {
        String step1, step2, step3;

        if (createIndex) {
            step1 = getAppPath() + " index " + getFasta() + " ";
            execExternalCommand(step1);
        }

        // aln runs with 8 threads, regardless of getThread. -f names the .sai file that samse
        // reads next, so the two names must match.
        step2 = getAppPath() + " aln -t 8 " + getMapOption() + " -f " + getOutputName() + ".sai "
                + getFasta() + " " + getTargetFastq() + " ";
        String step2_alt[] = {"/bin/sh", "-c", getAppPath() + " aln -t 8 " + getFasta() + " " + getTargetFastq() + " > " + getOutputName() + ".sai"};
        execExternalCommand(step2);

        step3 = getAppPath() + " samse -f " + getOutputName() + ".sam " + getFasta() + " " + getOutputName() + ".sai " + getTargetFastq();
        execExternalCommand(step3);
    }

    @Override
    public MODE[] getModes() {
        return MODE.values();
    }
}
