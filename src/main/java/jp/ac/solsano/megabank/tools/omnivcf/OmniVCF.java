/*
 * Converts an Illumina genotyping final report into one VCF file per sample, using a reference
 * FASTA for reference bases and contig lengths and a manifest CSV to map report SNP names to
 * another identifier. main parses options with args4j, checks the mitochondria name, sets up log4j
 * and calls processMain. processMain loads the whole FASTA and the manifest into the fields
 * ref_seq_list and manifest_hash before it reads the report. Report rows are parsed into OmniData
 * objects and collected while the sample ID stays the same; each finished group is filtered and
 * renamed by clearOmniList, ordered by sortOmniList and written by write2file. That order matters,
 * because sorting and reference lookups both expect the "chr"-prefixed names that clearOmniList
 * produces.
 */
package jp.ac.solsano.megabank.tools.omnivcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import net.sf.picard.reference.FastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class OmniVCF {

    @Option(name="--fasta",required=true,usage="reference fasta file")
    private String fasta_file;

    @Option(name="--manifest",required=true,usage="omni2.5 manifest file")
    private String manifest_file;

    @Option(name="--omni",required=true,usage="iScan final report file")
    private String omni_file;

    @Option(name="--out",usage="output dir")
    private String out_dir = ".";

    /**
     * Static so main can validate it after parsing. main accepts only "M", "chrM" or
     * "MtDNA_Asia_D1", and the value replaces the report's "MT" chromosome and names the last
     * contig line of every header.
     */
    @Option(name="--mitochondria-name", usage="chromosome name of mitochondria [ chrM / MtDNA_Asia_D1 ]")
    private static String mitochondria_name = "chrM";

    /**
     * When true, write2file passes the reference base to OmniData.setRef; otherwise it passes it
     * to setRef_by_Alleles.
     */
    @Option(name="--use-snp-column",usage="use SNP column to determin ref/alt allele")
    private boolean use_snp_column = false;

    /**
     * Static so main can pass it to configure_log, where it switches the root log level from INFO
     * to DEBUG.
     */
    @Option(name="--debug")
    private static boolean debug = false;

    static Logger logger = Logger.getLogger("OmniVCF");

    /**
     * These three names are used only by the sort comparator: hs37d5 sorts after every other
     * contig, and chrM is compared as if it were chrZ so it lands after chrX and chrY.
     */
    static final String hs37d5 = "hs37d5";
    static final String chrM = "chrM";
    static final String chrZ = "chrZ";

    /**
     * Filled by readFasta at the start of processMain and searched linearly by name in
     * getSequenceData and getSequenceLength, so both of those must run only after it is set.
     */
    private ArrayList<ReferenceSequence> ref_seq_list;
    /**
     * Maps the second manifest column to the first; write2file looks it up with each row's SNP
     * name and gets null when the name is absent.
     */
    private HashMap<String,String> manifest_hash;

    public static void main(String[] args) {
        OmniVCF app = new OmniVCF();
        CmdLineParser parser = new CmdLineParser(app);

        try {
            // args4j fills the instance fields and the static ones alike; a missing required
            // option throws here and takes the same usage path as a bad mitochondria name.
            parser.parseArgument(args);
            if (mitochondria_name.equals("M") == false && mitochondria_name.equals("chrM") == false &&
                mitochondria_name.equals("MtDNA_Asia_D1") == false) {
                throw new CmdLineException(parser, "invalid name of mitochondria");
            }
        } catch (CmdLineException e) {
            e.printStackTrace();
            parser.printUsage(System.err);
            return;
        }

        // Runs after parsing so the --debug value is already set when the log level is chosen.
        app.configure_log(debug);

        app.processMain();
    }

    private void processMain() {
        logger.info("START");

        try {
            ref_seq_list = readFasta(fasta_file);
            manifest_hash = createManifestHash(manifest_file);

            ArrayList<OmniData> omni_list = new ArrayList<OmniData>();
            File file = new File(omni_file);
            BufferedReader reader = new BufferedReader(new FileReader(file));

            // The report starts with a ten-line header that is discarded unread, so the first data
            // row must be the eleventh line.
            int header_line_count = 10;
            for (int i = 0 ; i < header_line_count; i++ ) {
                reader.readLine();
            }
            // Starting from an empty string rather than null lets the loop run at least once; the
            // loop ends after the read that returns null, and that same read triggers the final
            // flush.
            String line = "";

            // "first" marks that no row has been seen yet, so the first row always starts a group.
            // Rows must be grouped by sample: when the ID changes the finished group is written,
            // and if a sample's rows appear again later, a new group starts and its VCF file is
            // opened again, replacing the earlier one.
            String previous_iscanid = "first";
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    OmniData omni = new OmniData();
                    createOmniData(omni, line);

                    if (omni.getSampleId().equals(previous_iscanid) || previous_iscanid.equals("first")) {
                        omni_list.add(omni);
                        previous_iscanid = omni.getSampleId();
                    }
                    else {
                        // Filtering and renaming come before sorting because the comparator's
                        // autosome test needs the "chr" prefix. The list is then replaced with a
                        // fresh one for the new sample, which starts with the row that ended the
                        // old group.
                        omni_list = clearOmniList(omni_list);
                        omni_list = sortOmniList(omni_list);
                        write2file(omni_list);
                        omni_list = new ArrayList<OmniData>();
                        omni_list.add(omni);
                        previous_iscanid = omni.getSampleId();
                    }
                }
                else {
                    // End of input, so the last group is written here. An empty report reaches
                    // this point with an empty list, which write2file ignores.
                    omni_list = clearOmniList(omni_list);
                    omni_list = sortOmniList(omni_list);
                    write2file(omni_list);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        logger.info("END");
    }

    /**
     * Sorts in place and returns the same list. Within a chromosome, rows are ordered by numeric
     * position; autosomes are ordered by number, and any other pair of names is ordered by
     * case-insensitive name.
     */
    private ArrayList<OmniData> sortOmniList(ArrayList<OmniData> omni_list) {

        logger.info("sort omni list start");
        Collections.sort(omni_list, new Comparator<OmniData>(){
            @Override
            public int compare(OmniData e1, OmniData e2) {
                int rc = 0;

                String s1 = e1.getChr();
                String s2 = e2.getChr();

                // Same chromosome: positions are compared as integers, so 1200 comes before 10500,
                // an order that a string comparison would reverse.
                if (s1.equals(s2)) {
                    int p1 = Integer.parseInt(e1.getPosition());
                    int p2 = Integer.parseInt(e2.getPosition());
                    rc = p1 - p2;
                }
                else if (isAutosome(s1) && isAutosome(s2)) {
                    int i1 = getIntegerAutosome(s1);
                    int i2 = getIntegerAutosome(s2);
                    rc = i1 - i2;
                }
                else {
                    if (s1.equals(chrM))
                        s1 = chrZ;
                    if (s2.equals(chrM))
                        s2 = chrZ;

                    // hs37d5 is placed after every other name, whatever the alphabetical order
                    // would be.
                    if (s1.equals(hs37d5) && ! s2.equals(hs37d5))
                        rc = 1;
                    else if ( ! s1.equals(hs37d5) && s2.equals(hs37d5))
                        rc = -1;
                    else {
                        String u1 = s1.toUpperCase();
                        String u2 = s2.toUpperCase();
                        rc = u1.compareTo(u2);
                    }
                }
                return rc;
            }

            // True for "chr" in any case followed only by digits; lower-casing first means "Chr7"
            // is accepted as well.
            private boolean isAutosome(String s) {
                String u = s.toLowerCase();
                if (u.startsWith("chr")) {
                    String post_chr = u.substring(3);

                    for (int i = 0 ; i < post_chr.length(); i++ ) {
                        if (Character.isDigit(post_chr.charAt(i)))
                            continue;
                        else
                            return false;
                    }
                    return true;
                }
                return false;
            }

            // Parses the digits after "chr". compare only calls this after isAutosome returned
            // true for both names, so the -1 fallback is not reached from there.
            private int getIntegerAutosome(String s) {
                String u = s.toLowerCase();
                if (u.startsWith("chr")) {
                    int i = Integer.parseInt(u.substring(3));
                    return i;
                }
                return -1;
            }

            private boolean isDigit(String s) {
                for (int i = 0 ; i < s.length() ; i++ )
                    if (Character.isDigit(s.charAt(i)))
                        continue;
                    else
                        return false;
                return true;
            }
        });
        logger.info("sort omni list end");

        return omni_list;
    }

    /**
     * Opens out_dir/<sample ID>.vcf, named from the first row, writes the header, and then writes
     * one line per row that survives the reference checks.
     */
    private void write2file(ArrayList<OmniData> omni_list) {
        // A sample left with no usable rows, or a report with no data rows, has no VCF.
        if (omni_list.isEmpty())
            return;
        try {
            String iscan_id = omni_list.get(0).getSampleId();
            String outputfile = out_dir + "/" + iscan_id + ".vcf";

            logger.info("write to file start " + outputfile);

            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputfile)));
            write_header(writer, iscan_id);

            Iterator<OmniData> iterator = omni_list.iterator();
            while (iterator.hasNext()) {
                OmniData omni = iterator.next();
                // The lookup happens here, after clearOmniList, so filtered-out rows are never
                // looked up; an unknown SNP name sets null.
                omni.setIlluminaName(manifest_hash.get(omni.getSnpName()));

                String chromosome = omni.getChr();
                int position = Integer.parseInt(omni.getPosition());
                // Fetches the single reference base at the row's 1-based position; a chromosome
                // absent from the FASTA yields the string "error" instead of a base.
                String ref = getSequenceData(chromosome, position, 1);

                // Rows whose reference base is N are dropped.
                if (ref.equals("N"))
                    continue;

                // The option picks which OmniData setter receives the reference base; rows that
                // isMismatchWithRef then reports are not written.
                if (use_snp_column)
                    omni.setRef(ref);
                else
                    omni.setRef_by_Alleles(ref);

                if (omni.isMismatchWithRef()) // unmatch with reference
                    continue;

                if (outputfile == null)
                    System.out.println(omni);
                else {
                    // Each line is flushed as it is written, so rows written before a failure are
                    // already on disk.
                    writer.write(omni.toStringDetail() + "\n");
                    writer.flush();
                }
            }

            writer.close();


            logger.info("write to file end " + outputfile);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every sequence of the FASTA into memory in file order. The true argument makes Picard
     * cut each name at the first whitespace, so a header like "chr1 description" is matched later
     * as "chr1".
     */
    private ArrayList<ReferenceSequence> readFasta(String filename) {

        logger.info("readFasta start");

        ArrayList<ReferenceSequence> list = new ArrayList<ReferenceSequence>();

        File file = new File(filename);
        FastaSequenceFile fasta = new FastaSequenceFile(file, true);
        ReferenceSequence seq = null;
        do {
            seq = fasta.nextSequence();
            if (seq != null)
                list.add(seq);
        } while (seq != null);

        logger.info("readFasta end");

        return list;
    }

    /**
     * Converts the 1-based position to a 0-based offset, so position 1 reads bases[0]. The contig
     * is found by an exact, case-sensitive name match, and a position past the contig end makes
     * the String constructor throw.
     */
    private String getSequenceData(String chromosome, int position, int length) {
        int target_position = position - 1;

        Iterator<ReferenceSequence> iterator = ref_seq_list.iterator();
        while (iterator.hasNext()) {
            ReferenceSequence ref_seq = iterator.next();
            String name = ref_seq.getName();
            if (chromosome.equals(name)) {
                byte[] data = ref_seq.getBases();
                String result = new String(data, target_position, length);
                return result;
            }
        }

        return "error";
    }

    /**
     * Used only for the header's contig lines; a name not in the FASTA gives -1, which is written
     * as the length.
     */
    private int getSequenceLength(String chromosome) {
        Iterator<ReferenceSequence> iterator = ref_seq_list.iterator();
        while (iterator.hasNext()) {
            ReferenceSequence ref_seq = iterator.next();
            String name = ref_seq.getName();
            if (chromosome.equals(name)) {
                return ref_seq.length();
            }
        }
        return -1;
    }

    /**
     * Skips eight header lines, then maps column 1 to column 0 for each row until a line whose
     * first field is "[Controls]" or the end of the file. A repeated key keeps the last row's
     * value; an I/O error is printed and the entries read so far are returned.
     */
    private HashMap<String,String> createManifestHash(String manifest_file) {

        logger.info("createManifestHash start");

        HashMap<String,String> hashmap = new HashMap<String,String>();
        try {
            File file = new File(manifest_file);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // The post-decrement tests the count before lowering it, so exactly the first eight
            // lines are skipped.
            int header_line_count = 8;
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                else if (header_line_count-- > 0)
                    continue; // skip
                else {
                    String[] items = line.split(",");
                    if (items[0].equals("[Controls]"))
                        break;

                    String illumina_id = items[0];
                    String rssnp_id = items[1];

                    hashmap.put(rssnp_id, illumina_id);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        logger.info("createManifestHash end");

        return hashmap;
    }

    /**
     * Builds a new list and leaves the input list unchanged, except that kept rows have their
     * chromosome renamed in place. Rows on chromosome "0" or "XY", indels and rows without a
     * genotype are dropped.
     */
    private ArrayList<OmniData> clearOmniList(ArrayList<OmniData> dirty_list) {

        logger.info("clearOmniList start");

        ArrayList<OmniData> clean_list = new ArrayList<OmniData>();

        Iterator<OmniData> iterator = dirty_list.iterator();

        while ( iterator.hasNext() ) {
            OmniData omni = iterator.next();

            if ( omni.getChr().equals("0")) // skip
                continue;

            if ( omni.getChr().equals("XY")) // skip
                continue;

            if ( omni.isINDEL() ) // skip
                continue;

            if ( omni.isNoGenotype() ) // skip
                continue;

            String chr = omni.getChr();
            // "MT" becomes the chosen mitochondria name, and every other name gets a "chr" prefix,
            // so "7" becomes "chr7" and "X" becomes "chrX". This matches the names used for FASTA
            // lookups and header contigs.
            if (chr.equals("MT"))
                omni.setChr(mitochondria_name);
            else
                omni.setChr("chr" + chr);

            clean_list.add(omni);
        }

        logger.info("clearOmniList end");

        return clean_list;
    }

    /**
     * Fills the given object from one comma-separated report row by fixed column index and returns
     * it. A row needs at least 35 fields (indexes up to 34), or the array access throws. The two
     * CNV columns are optional and default to "."; because String.split drops trailing empty
     * fields, empty CNV columns at the end of a line also become ".".
     */
    private OmniData createOmniData(OmniData omni, String s) {

        String[] items = s.split(",");

        omni.setSnpName(items[0]);
        omni.setSampleId(items[1]);
        omni.setGCScore(items[4]);
        omni.setAllele1Plus(items[16]);
        omni.setAllele2Plus(items[17]);
        omni.setChr(items[18]);
        omni.setPosition(items[19]);
        omni.setGTScore(items[20]);
        omni.setClusterSep(items[21]);
        omni.setSnp(items[22]);
        omni.setPlusMinusStrand(items[26]);
        omni.setTheta(items[27]);
        omni.setR(items[28]);
        omni.setX(items[29]);
        omni.setY(items[30]);
        omni.setXRaw(items[31]);
        omni.setYRaw(items[32]);
        omni.setBAF(items[33]);
        omni.setLogRRatio(items[34]);
        if (items.length >= 36)
            omni.setCnvValue(items[35]);
        else
            omni.setCnvValue(".");

        if (items.length >= 37)
            omni.setCnvConfidence(items[36]);
        else
            omni.setCnvConfidence(".");

        return omni;
    }

    /**
     * Writes the VCF 4.1 header: the reference path; one contig line each for chr1 to chr22, chrX,
     * chrY and the mitochondria name, with lengths from the loaded FASTA; the INFO and FORMAT
     * definitions; and a column line whose single sample column is the sample ID. An I/O error is
     * printed, and the caller goes on writing rows.
     */
    private void write_header(BufferedWriter writer, String iscan_id ) {
        try {
            writer.write("##fileformat=VCFv4.1\n");
            writer.write("##reference=file:///" + fasta_file + "\n");
            writer.write("##contig=<ID=chr1,length="+getSequenceLength("chr1")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr2,length="+getSequenceLength("chr2")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr3,length="+getSequenceLength("chr3")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr4,length="+getSequenceLength("chr4")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr5,length="+getSequenceLength("chr5")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr6,length="+getSequenceLength("chr6")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr7,length="+getSequenceLength("chr7")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr8,length="+getSequenceLength("chr8")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr9,length="+getSequenceLength("chr9")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr10,length="+getSequenceLength("chr10")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr11,length="+getSequenceLength("chr11")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr12,length="+getSequenceLength("chr12")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr13,length="+getSequenceLength("chr13")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr14,length="+getSequenceLength("chr14")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr15,length="+getSequenceLength("chr15")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr16,length="+getSequenceLength("chr16")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr17,length="+getSequenceLength("chr17")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr18,length="+getSequenceLength("chr18")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr19,length="+getSequenceLength("chr19")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr20,length="+getSequenceLength("chr20")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr21,length="+getSequenceLength("chr21")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chr22,length="+getSequenceLength("chr22")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chrX,length="+getSequenceLength("chrX")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID=chrY,length="+getSequenceLength("chrY")+",species=\"Homo sapiens\">\n");
            writer.write("##contig=<ID="+mitochondria_name+",length="+getSequenceLength(mitochondria_name)+",species=\"Homo sapiens\">\n");

            writer.write("##INFO=<ID=RSID,Number=1,Type=String,Description=\"dbSNP rsid\">\n");
            writer.write("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n");
            writer.write("##FORMAT=<ID=GTS,Number=1,Type=Float,Description=\"Genotype Score\">\n");
            writer.write("##FORMAT=<ID=CLS,Number=1,Type=Float,Description=\"Cluster Sep\">\n");
            writer.write("##FORMAT=<ID=GCS,Number=1,Type=Float,Description=\"GC Score\">\n");
            writer.write("##FORMAT=<ID=TH,Number=1,Type=Float,Description=\"Theta\">\n");
            writer.write("##FORMAT=<ID=R,Number=1,Type=Float,Description=\"R\">\n");
            writer.write("##FORMAT=<ID=X,Number=1,Type=Float,Description=\"X Signal\">\n");
            writer.write("##FORMAT=<ID=Y,Number=1,Type=Float,Description=\"Y Signal\">\n");
            writer.write("##FORMAT=<ID=XR,Number=1,Type=Integer,Description=\"X Raw\">\n");
            writer.write("##FORMAT=<ID=YR,Number=1,Type=Integer,Description=\"Y Raw\">\n");
            writer.write("##FORMAT=<ID=BAF,Number=1,Type=Float,Description=\"B Allel Freq\">\n");
            writer.write("##FORMAT=<ID=LRR,Number=1,Type=Float,Description=\"Log R Ratio\">\n");
            writer.write("##FORMAT=<ID=CNV,Number=1,Type=Float,Description=\"CNV Value\">\n");
            writer.write("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + iscan_id + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the log4j settings in code, sending output to the console and to omnivcf.log in the
     * working directory with the same layout; debug changes only the root level.
     */
    private void configure_log(boolean debug) {
        Properties properties = new Properties();

        if (debug)
            properties.setProperty("log4j.rootLogger", "DEBUG, stdout, file");
        else
            properties.setProperty("log4j.rootLogger", "INFO, stdout, file");

        properties.setProperty("log4j.appender.stdout","org.apache.log4j.ConsoleAppender");
        properties.setProperty("log4j.appender.stdout.layout","org.apache.log4j.PatternLayout");

        // Print the date in ISO 8601 format
        properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
        properties.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        properties.setProperty("log4j.appender.file.File", "omnivcf.log");
        properties.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.file.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");

        PropertyConfigurator.configure(properties);
    }
}
