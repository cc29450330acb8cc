/*
 * Holds all command-line settings in one eagerly created, process-wide instance that every caller
 * reaches through getInstance. Fields start at 0 or null and change only through setters, which do
 * no checking or locking. Settings must therefore be stored before any object that copies them
 * when it is built: FastaData seeds its random generator from the seed, and FASTAWriter fixes its
 * line width from fasta_line_width. The grouped length, count and deviation values cover
 * inversions, insertions, deletions, duplications and translocations.
 */
package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

public class Configuration {
    Logger logger = Logger.getLogger("Configuration");

    /**
     * Created when the class is first loaded; the private constructor keeps it the only instance.
     */
    private static final Configuration instance = new Configuration();

    private String subcommand; // subcommand name
    /**
     * When passed to FastaData, an index file must exist at this name plus .fai; FastqWriter names
     * its outputs after this name's base name.
     */
    private String fasta_file_name; // reference fasta filename
    private String bed_file_name; // bed filename

    private int invlen; // inversion length
    private int invnum; // inversion count
    private int invdev; // inversion length deviation

    private int inslen; // insertion length
    private int insnum; // insertion count
    private int insdev; // insertion length deviation

    private int dellen; // deletion length
    private int delnum; // deletion count
    private int deldev; // deletion length deviation

    private int duplen; // duplication length
    private int dupnum; // duplication count
    private int dupdev; // duplication length deviation
    private int duprep;   // duplication rep count
    private int duprdev;   // duplication rep count deviation

    private int tralen; // translocation length
    private int tranum; // translocation count
    private int tradev; // translocation length deviation

    private int snprate; // SNP percentage

    private int readlen; // read pair length
    private int templatelen; // template length
    private int templatedev; // template length deviation
    private int depth;

    private int index_id;

    private int quality;

    /**
     * When FastqWriter is given a null directory, it writes its files to the working directory.
     */
    private String save_dir;
    private String prefix;
    /**
     * FASTAWriter ends a line after this many bases. At 0 or a negative value its counter never
     * matches, so all bases go on one line.
     */
    private int fasta_line_width;
    /**
     * Each FastaData copies this when it is built, so changing it later does not reseed objects
     * that already exist.
     */
    private long seed;
    private int retry;

    private Configuration() {
    }

    /**
     * Returns the same object on every call, so a value stored by a setter is seen by every later
     * reader.
     */
    public static Configuration getInstance() {
        return instance;
    }

    public String getSubcommand() {
        return subcommand;
    }
    public void setSubcommand(String subcommand) {
        this.subcommand = subcommand;
    }

    public String getFastaFileName() {
        return fasta_file_name;
    }
    public void setFastaFileName(String fasta_file_name) {
        this.fasta_file_name = fasta_file_name;
    }
    
    public String getBedFileName() {
        return bed_file_name;
    }
    public void setBedFileName(String bed_file_name) {
        this.bed_file_name = bed_file_name;
    }

    public int getInvlen() {
        return invlen;
    }
    public void setInvlen(int invlen) {
        this.invlen = invlen;
    }

    public int getInvnum() {
        return invnum;
    }
    public void setInvnum(int invnum) {
        this.invnum = invnum;
    }

    public int getInvdev() {
        return invdev;
    }
    public void setInvdev(int invdev) {
        this.invdev = invdev;
    }

    public int getInslen() {
        return inslen;
    }
    public void setInslen(int inslen) {
        this.inslen = inslen;
    }

    public int getInsnum() {
        return insnum;
    }
    public void setInsnum(int insnum) {
        this.insnum = insnum;
    }

    public int getInsdev() {
        return insdev;
    }
    public void setInsdev(int insdev) {
        this.insdev = insdev;
    }

    public int getDellen() {
        return dellen;
    }
    public void setDellen(int dellen) {
        this.dellen = dellen;
    }

    public int getDelnum() {
        return delnum;
    }
    public void setDelnum(int delnum) {
        this.delnum = delnum;
    }

    public int getDeldev() {
        return deldev;
    }
    public void setDeldev(int deldev) {
        this.deldev = deldev;
    }

    public int getDuplen() {
        return duplen;
    }
    public void setDuplen(int duplen) {
        this.duplen = duplen;
    }

    public int getDupnum() {
        return dupnum;
    }
    public void setDupnum(int dupnum) {
        this.dupnum = dupnum;
    }

    public int getDupdev() {
        return dupdev;
    }
    public void setDupdev(int dupdev) {
        this.dupdev = dupdev;
    }

    public int getDuprep() {
        return duprep;
    }
    public void setDuprep(int duprep) {
        this.duprep = duprep;
    }

    public int getDuprdev() {
        return duprdev;
    }
    public void setDuprdev(int duprdev) {
        this.duprdev = duprdev;
    }

    public int getTralen() {
        return tralen;
    }
    public void setTralen(int tralen) {
        this.tralen = tralen;
    }

    public int getTranum() {
        return tranum;
    }
    public void setTranum(int tranum) {
        this.tranum = tranum;
    }

    public int getTradev() {
        return tradev;
    }
    public void setTradev(int tradev) {
        this.tradev = tradev;
    }

    public int getSnprate() {
        return snprate;
    }
    public void setSnprate(int snprate) {
        this.snprate = snprate;
    }

    public int getReadlen() {
        return readlen;
    }
    public void setReadlen(int readlen) {
        this.readlen = readlen;
    }

    public int getTemplatelen() {
        return templatelen;
    }
    public void setTemplatelen(int templatelen) {
        this.templatelen = templatelen;
    }

    public int getTemplatedev() {
        return templatedev;
    }
    public void setTemplatedev(int templatedev) {
        this.templatedev = templatedev;
    }

    public int getDepth() {
        return depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getIndexid() {
        return index_id;
    }
    public void setIndexid(int index_id) {
        this.index_id = index_id;
    }

    public int getQuality() {
        return quality;
    }
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getSaveDir() {
        return save_dir;
    }
    public void setSaveDir(String save_dir) {
        this.save_dir = save_dir;
    }
    
    public String getPrefix() {
        return prefix;
    }
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getFastaLineWidth() {
        return fasta_line_width;
    }
    public void setFastaLineWidth(int fasta_line_width) {
        this.fasta_line_width = fasta_line_width;
    }

    public long getSeed() {
        return seed;
    }
    public void setSeed(long seed) {
        this.seed = seed;
    }
    public int getRetry() {
        return retry;
    }
    public void setRetry(int retry) {
        this.retry = retry;
    }
}
