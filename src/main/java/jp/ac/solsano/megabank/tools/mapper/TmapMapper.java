/*
 * Runs TMAP, using getAppPath itself as the executable: when createIndex is set it indexes the
 * FASTA, then maps the target FASTQ with mapall, which writes the .sam file directly without a
 * shell. The recommended mode carries the option text " stage1 map1 map2 map3 ".
 */
package jp.ac.solsano.megabank.tools.mapper;

public class TmapMapper extends AbstractMapper<TmapMapper.MODE> {

  public enum MODE implements AbstractMODE {
    recommended(" stage1 map1 map2 map3 ");
    String option = "";

    public String getOption() {
      return this.option;
    }

    MODE(String option) {
      this.option = option;
    }
  }

  public TmapMapper() {
    super(MapperType.tmap, "", MODE.recommended);
  }

  public TmapMapper(MODE mode) {
    super(MapperType.tmap, "", mode);

  }

  public TmapMapper(String path, MODE mode) {
    super(MapperType.tmap, path, mode);
  }

  @Override
  public void mapProcess() {
    if (createIndex) {
      String step1 = getAppPath() + " index -f " + getIndexOption() + getFasta();
      execExternalCommand(step1);
    }
    // getMapOption is appended last with no separating space, so its text has to begin with one,
    // as the recommended mode's option does.
    String step2 = getAppPath() + " mapall " + " -f " + getFasta() + " -r " + getTargetFastq()
        + " -s " + getOutputName() + ".sam" + " -n " + getThread() + getMapOption();
    execExternalCommand(step2);
  }

  @Override
  public MODE[] getModes() {
    return MODE.values();
  }
}
