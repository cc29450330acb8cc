/*
 * Wraps novoalign: it builds <fasta>.ndx with novoindex, then aligns the reads and writes SAM to
 * <outputName>.sam. Here the app path is a directory holding both binaries.
 */
package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;

/**
 * NovoalignMapper.
 *
 *
 */
public class NovoalignMapper extends AbstractMapper<NovoalignMapper.MODE> {

    public static enum MODE implements AbstractMODE {

        original(""),
        all("-r All");
        String option = "";

        private MODE(String option) {
            this.option = option;
        }

        @Override
        public String getOption() {
            return option;
        }
    }

    public NovoalignMapper(MODE mode) {
        super(MapperType.novoalign, "", mode);
    }

    public NovoalignMapper(String path, MODE mode) {
        super(MapperType.novoalign, path, mode);
    }

    public NovoalignMapper() {
        super(MapperType.novoalign, "", MODE.original);
    }

    @Override
    public void mapProcess() {
        String step1, step2[];
        if (createIndex) {

            // E.g. path "/opt/novo" and FASTA "ref.fa" give "/opt/novo/novoindex ref.fa.ndx
            // ref.fa".
            step1 = getAppPath() + File.separator + "novoindex " + getFasta() + ".ndx" + " " + getFasta();
            execExternalCommand(step1);
        }

        // Runs through bash -c as one string, because the SAM is written to standard output and
        // only a shell performs the > redirect into <outputName>.sam.
        step2 = new String[3];
        step2[0] = "/bin/bash";
        step2[1] = "-c";
        step2[2] = getAppPath() + File.separator + "novoalign -o SAM " + getMapOption() + " -d " + getFasta() + ".ndx" + " " + " -f " + getTargetFastq() + ">" + getOutputName() + ".sam";
        execExternalCommand(step2);
    }

    @Override
    public MODE[] getModes() {
        return MODE.values();
    }
}
