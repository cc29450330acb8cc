/*
 * Command-line tool that samples synthetic reads from a position weight matrix and writes them as
 * FASTQ, then optionally maps the result. main fills the annotated fields through args4j and calls
 * run. run loads a WeightMatrix, draws --num sequences with random deletions and insertions, and
 * writes one four-line record per read. If --map names a mapper type, the finished file is handed
 * to a mapper built by MapperFactory.
 */
package jp.ac.solsano.megabank.tools.motif;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jp.ac.solsano.megabank.tools.mapper.AbstractMapper;
import jp.ac.solsano.megabank.tools.mapper.MapperFactory;
import jp.ac.solsano.megabank.tools.mapper.MapperType;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Matrix2Fastq {
    @Argument(index = 0, metaVar = "MATRIX", required = true, usage = "input weight matrix file")
    private String inputMatrixFile;

    @Argument(index = 1, metaVar = "OUTPUTFILE", required = true, usage = "output fastq file")
    private String outputfastqFile;

    @Option(name = "--prefix", usage = "prefix for the fastq sequence name")
    private String prefix = "";

    @Option(name = "--map", usage = "specify the mapping tool of the generated fastq, if empty no map.")
    private String map = "";

    @Option(name = "--num", usage = "total fastq number to generate")
    private int total = 1000;

    @Option(name = "--delProb", usage = "deletion probabiliryt when generating fastq string")
    private double delProb = 0.01;

    @Option(name = "--insProb", usage = "insert probarility when generating fastq string (A/T/G/C are equally inserted with * 0.25 Prob.)")
    private double insProb = 0.01;

    @Option(name = "--dir", usage = "directory to put result files. default = basename(path)")
    private String directory = ".";

    @Option(name = "--bwapath", usage = "path of bwa. default = undef")
    private String bwa = "";

    @Option(name = "--debug", usage = "enable debug mode")
    private boolean debug = false;

    static String APPNAME = "Matrix2Fastq";

    public static void main(String[] args) {
        Matrix2Fastq app = new Matrix2Fastq();
        CmdLineParser args_parser = new CmdLineParser(app);
        try {
            // A parse failure, such as a missing MATRIX or OUTPUTFILE argument, prints the message
            // and a usage example and ends main without running.
            args_parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Example: java " + APPNAME + " <matrixfile> <outputfastqfile>");
            return;
        }

        // Echoes every raw argument with its index to stderr before the run starts.
        for (int i = 0; i < args.length; ++i)
            System.err.println(i + ": " + args[i]);
        try {
            app.run();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() throws IOException {
        WeightMatrix weightMatrix = new WeightMatrix(inputMatrixFile, delProb, insProb);
        weightMatrix.dump();
        BufferedWriter output1 = new BufferedWriter(new FileWriter(new File(outputfastqFile)));


        for (int i = 0; i < total; i++) {
            String seq = weightMatrix.getSequence();
            if (debug)
                System.out.println(seq);
            // The counts must be read right after getSequence, because each call resets them for
            // the read it builds.
            int del = weightMatrix.getDelCount();
            int ins = weightMatrix.getInsCount();
            // Example: prefix "m" and read 5 with one deletion and no insertion give the header
            // @m::5::D1I0.
            String header = String.format("@%s::%d::D%dI%d\n", prefix, i, del, ins);
            output1.write(header);
            output1.write(seq + "\n");
            output1.write("+\n");
            // Every base gets quality 'I', so the quality line always matches the read's length.
            output1.write(getQual(seq) + "\n");
        }
        output1.close();

        // Mapping starts only after the FASTQ is closed. --bwapath becomes the mapper's app path
        // and --dir its output name.
        if (!"".equals(map)) {
            MapperType mapperType = MapperType.valueOf(map);
            AbstractMapper mapper = MapperFactory.createMapper(mapperType);
            mapper.setAppPath(bwa);
            mapper.setTargetFastq(outputfastqFile);
            mapper.setOutputName(directory);
            mapper.doWork();
        }
    }

    /**
     * Last quality string built; getQual returns it again when the next read has the same length.
     */
    String qual = new String();

    /**
     * Example: a 12-base read returns twelve 'I's, and later 12-base reads skip the rebuild. A
     * read of a different length replaces the cached string.
     */
    public String getQual(String seq) {
        StringBuffer buf = new StringBuffer();
        int l = seq.length();
        if (qual.length() == l)
            return qual;
        for (int i = 0; i < l; i++)
            buf.append("I");
        String res = buf.toString();
        qual = res;
        return res;
    }
}
