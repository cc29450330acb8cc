/*
 * Command-line driver that maps one FASTQ file against one reference with each listed mapper, in
 * every mode that mapper defines. main parses the positional FASTA, FASTQ and output-prefix
 * arguments and the per-mapper path options into this object. run then creates each mapper through
 * MapperFactory, hands it the inputs and its configured path, and calls doWork once per mode.
 * Outputs are named <prefix>_<mapper>_<mode>, so each mode gets its own SAM, sorted BAM and index.
 */
package jp.ac.solsano.megabank.tools.mapper;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * MapAll.
 *
 *
 */
public class MapAll {

    @Argument(index = 0, metaVar = "FASTA", required = true, usage = "reference FASTA file")
    private String refFastaFile = "";
    @Argument(index = 1, metaVar = "FASTQ", required = true, usage = "input FASTQ file")
    private String inputFastqFile = "";
    @Argument(index = 2, metaVar = "OUTPUTPREFIX", required = true, usage = "output prefix")
    private String outputPrefix = "";
    @Option(name = "--bwapath", usage = "path of bwa. default = undef") //bwapath
    private String bwa = "";
    @Option(name = "--novoalignpath", usage = "path of novoalign. default = undef") //novoalignpath
    private String novoalign = "";
    @Option(name = "--soap2path", usage = "path of soap2. default = undef") //soap2path
    private String soap2 = "";
    @Option(name = "--bowtiepath", usage = "path of bowtie. default = undef") //bowtiepath
    private String bowtie = "";
    @Option(name = "--bowtie2path", usage = "path of bowtie2. default = undef") //bowtie2path
    private String bowtie2 = "";
    @Option(name = "--tmappath", usage = "path of tmap. default = undef") //tmappath
    private String tmap = "";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        MapAll mapAll = new MapAll();
        CmdLineParser args_parser = new CmdLineParser(mapAll);

        try {
            args_parser.parseArgument(args);
        } catch (CmdLineException e) {
            // On a parse error the message, an example and the usage are printed, and nothing
            // runs.
            System.out.println(e.getMessage());
            System.out.println("Example: java MapAll <FASTA> <FASTQ> <OUTPUTPREFIX>");
            args_parser.printUsage(System.out);
            return;
        }

        mapAll.run();
    }

    /**
     * Maps a mapper type to the path given on the command line; an option that was not supplied
     * leaves its empty default. Every current enum constant has a case, so only a constant added
     * later reaches the default branch.
     */
    public String getAppPath(MapperType mapperType) {
        switch (mapperType) {
            case bowtie:
                return bowtie;
            case bwa:
                return bwa;
            case soap2:
                return soap2;
            case novoalign:
                return novoalign;
            case bowtie2:
                return bowtie2;
            case tmap:
                return tmap;
            default:
                System.err.println(mapperType.name() + " has no configuration option");
                return "";
        }

    }

    public void run() {
        // Only bowtie is run; adding constants here runs the other mappers the same way.
        MapperType[] mapperTypeList = {
            MapperType.bowtie
        };


        for (MapperType mapperType : mapperTypeList) {
            AbstractMapper<?> mapper = MapperFactory.createMapper(mapperType);
            mapper.setFasta(refFastaFile);
            mapper.setTargetFastq(inputFastqFile);
            mapper.setAppPath(getAppPath(mapper.getMapperType()));

            // The index is built for the first mode only; later modes map against the same
            // reference and reuse the index files it left.
            boolean first = true;
            for (AbstractMODE mode : mapper.getModes()) {
                if (first) {
                    mapper.createIndex(true);
                    first = false;
                } else {
                    mapper.createIndex(false);
                }

                // Replaces the map option with this mode's option, padded with spaces.
                mapper.setMode(mode);
                // E.g. prefix "out" with mode best_all gives "out_bowtie_best_all", so postProcess
                // reads out_bowtie_best_all.sam.
                mapper.setOutputName(outputPrefix + "_" + mapper.getMapperType().name() + "_" + mode.name());
                System.out.println("start to generate " + mapper.getOutputName());
                mapper.doWork();
            }
        }

    }
}
