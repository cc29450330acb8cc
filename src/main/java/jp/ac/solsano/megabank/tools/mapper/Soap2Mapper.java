/*
 * Runs the SOAP2 short-read aligner: when createIndex is set it first builds a 2bwt index from the
 * FASTA. It then aligns the target FASTQ and converts the output to SAM with soap2sam.pl. Paths,
 * thread count, options and the output name come from the base class. Only the original mode,
 * whose option is empty, is offered.
 */
package jp.ac.solsano.megabank.tools.mapper;

import java.io.File;

public class Soap2Mapper extends AbstractMapper<Soap2Mapper.MODE> {

  public  enum MODE implements AbstractMODE {
    original("");
    String option = "";

    @Override
    public String getOption() {
      return this.option;
    }

    MODE(String option) {
      this.option = option;
    }
  }

  public Soap2Mapper(MODE mode) {
    super(MapperType.soap2, "", mode);
  }

  public Soap2Mapper(String path, MODE mode) {
    super(MapperType.soap2, path, mode);
  }

  public Soap2Mapper() {
    super(MapperType.soap2, "", MODE.original);
  }

  @Override
  public void mapProcess() {
    if (createIndex) {
      String step1 = getAppPath() + File.separator + "2bwt-builder " + getIndexOption() + getFasta()
          + " " + getFasta();
      execExternalCommand(step1);
    }
    // Run through bash -c because the pipe into soap2sam.pl and the redirect to the .sam file need
    // a shell.
    String[] step2 = {"/bin/bash", "-c",
        getAppPath() + File.separator + "soap " + " -p " + getThread() + " " + getMapOption()
            + " -D " + getFasta() + " -a " + getTargetFastq() + " | " + getAppPath() + File.separator
            + "soap2sam.pl > " + getOutputName() + ".sam"};
    execExternalCommand(step2);
  }

  @Override
  public MODE[] getModes() {
    return MODE.values();
  }
}
