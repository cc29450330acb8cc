/*
 * Simulates paired-end reads from a FASTA reference. mainProcess checks the settings and loads the
 * reference. For each pair it draws a template length from a normal distribution, takes a random
 * template of that length, and writes its left and right ends, with ids and qualities, to the two
 * FASTQ writers opened in the constructor. Both writers are closed only after the last pair.
 */
package jp.ac.solsano.megabank.tools.svgen;

import org.apache.commons.math3.random.GaussianRandomGenerator;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.util.FastMath;
import org.apache.log4j.Logger;

public class SVGenFastq {
    Logger logger = Logger.getLogger("SVGenFastq");
    Configuration config = Configuration.getInstance();
    private String fasta_file_name;
    private int read_length;
    private int read_amount;
    private int max_parallel;
    private int parallel_id;
    private int template_length;
    private int template_dev;
    private int depth;
    private int index_id;
    private int quality;
    private String save_dir;
    private String prefix;

    private MersenneTwister mersenneTwister;
    private GaussianRandomGenerator random;
    private FastqWriter left_fastq_file;
    private FastqWriter right_fastq_file;

    public SVGenFastq() {
        fasta_file_name   = config.getFastaFileName();
        read_length       = config.getReadlen();
        template_length   = config.getTemplatelen();
        template_dev      = config.getTemplatedev();
        depth             = config.getDepth();
        index_id          = config.getIndexid();
        quality           = config.getQuality();
        save_dir          = config.getSaveDir();
        prefix            = config.getPrefix();

        // A fixed seed from the configuration makes the series of drawn template lengths repeat
        // between runs.
        mersenneTwister = new MersenneTwister(config.getSeed());
        random = new GaussianRandomGenerator(mersenneTwister);

        String fastq_file_name;
        // With no prefix configured, output names use the FASTA file name; the two writers differ
        // only by their "left" and "right" tag.
        if (prefix != null) {
            fastq_file_name = prefix;
        } else {
            fastq_file_name = fasta_file_name;
        }
        left_fastq_file = new FastqWriter(fastq_file_name, "left", save_dir);
        right_fastq_file = new FastqWriter(fastq_file_name, "right", save_dir);
    }

    public void mainProcess() {
        checkParameters();

        // Creation of Fasta RAM Data
        FastaData fasta_data = new FastaData(fasta_file_name);

        // Number of pairs chosen so that two reads per pair cover the reference depth times, e.g.
        // 1,000,000 bases at depth 10 with 100-base reads gives 10,000,000 / 200 = 50,000 pairs.
        read_amount = FastMath.round(fasta_data.getTotalSeqSize() * depth / (read_length * 2));
        for (int read_index = 1; read_index <= read_amount; ++read_index) {
            int actualTemplateLength = 0;
            // Lengths below two read lengths are drawn again so both ends fit in the template;
            // checkParameters has already required the mean to be at least that bound.
            while (actualTemplateLength < read_length * 2) {
                actualTemplateLength = getNormalizedRandomLength(template_length, template_dev);
            }

            TemplateData templateData = fasta_data.getTemplateDataRandom(actualTemplateLength);
            // Both are set to 1 before every pair, and both mates pass the same values to
            // genFragmentId.
            max_parallel = 1;
            parallel_id = 1;
            PairedEndData pairLeft = templateData.getLeftPairedEnd(read_length);
            pairLeft.genFragmentId(depth, parallel_id, max_parallel, read_index, read_amount, index_id);
            pairLeft.genQuality(quality);
            left_fastq_file.write(pairLeft.toString());
            PairedEndData pairRight = templateData.getRightPairedEnd(read_length);
            pairRight.genFragmentId(depth, parallel_id, max_parallel, read_index, read_amount, index_id);
            pairRight.genQuality(quality);
            right_fastq_file.write(pairRight.toString());
        }
        left_fastq_file.close();
        right_fastq_file.close();

    }

    private void checkParameters() {
        if (fasta_file_name == null) {
            logger.error("no FASTA FILE NAME");
            System.exit(-1);
        }
        if (template_length < read_length * 2) {
            logger.error("templatelen should be greater than double size of readlen");
            logger.error("--templatelen " + template_length + " --readlen " + read_length);
            System.exit(-1);
        }
    }

    /**
     * Scales a standard normal draw by dev, rounds it and adds the mean: mean 500, dev 50 and a
     * draw of -1.2 give 500 - 60 = 440.
     */
    private int getNormalizedRandomLength(int mean, int dev) {
        double d = random.nextNormalizedDouble();
        int result = (int) FastMath.round((dev * d)) + mean;
        return result;
    }
}
