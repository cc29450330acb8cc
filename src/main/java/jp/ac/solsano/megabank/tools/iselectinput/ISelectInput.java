/*
 * Turns a gzip-compressed VCF into probe design rows by taking flanking bases for each variant
 * from a reference FASTA. main parses the options and checks the output type, and processMain then
 * loads every FASTA sequence into ref_seq_list before it streams the VCF, so lookups work from
 * memory. Each data line becomes one VCFData per ALT allele. Each one is filtered by type and
 * turned into a BeadData whose sequence shows the change in brackets between the flanks. The row
 * is written to stdout or to the --out file.
 */
package jp.ac.solsano.megabank.tools.iselectinput;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import net.sf.picard.reference.FastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class ISelectInput {
    /**
     * Static, unlike the other options, so main can read it directly after parsing; only illumina,
     * sequenom and sequenomlike pass the check in main.
     */
    @Option(name="--output-type", usage="output type [illumina/sequenom/sequenomlike]")
    private static String output_type = "illumina";

    /**
     * Caps the rows written to the --out file: -1 means no cap, 0 writes nothing, and a positive
     * value counts down by one per row; stdout output ignores it.
     */
    @Option(name="-n", usage="number of output line")
    private int num_output = -1;

    @Option(name="--vcf", usage="VCF file", required=true)
    private String vcf_file;

    @Option(name="--fasta", usage="reference FASTA file", required=true)
    private String fasta_file;

    @Option(name="--out", usage="output file name")
    private String output_file = null;

    /**
     * Number of reference bases taken on each side of the variant; with the default 50 a SNP
     * sequence is 50 bases, the bracketed alleles, then 50 bases.
     */
    @Option(name="--seqlen", usage="Sequence data length")
    private int sequence_length = 50;

    /**
     * The three type filters can be combined, and a record is dropped unless it passes every
     * filter that is set.
     */
    @Option(name="--insertion-only")
    private boolean insertion_only = false;

    @Option(name="--deletion-only")
    private boolean deletion_only = false;

    @Option(name="--snp-only")
    private boolean snp_only = false;

    @Option(name="--debug")
    private boolean debug;

    private ArrayList<ReferenceSequence> ref_seq_list;

    private BufferedWriter output;
    /**
     * Running counter for illumina locus names; it starts at 1 and carries across all lines of the
     * file.
     */
    private int locus_name_index = 1;

    public static void main(String[] args) {
        ISelectInput app = new ISelectInput();
        CmdLineParser parser = new CmdLineParser(app);
        try {
            parser.parseArgument(args);
            // Checked after parsing, so a bad --output-type exits with status -1 before any file
            // is opened.
            if(!(
                    output_type.equals("illumina")
                    || output_type.equals("sequenom")
                    || output_type.equals("sequenomlike")
                    )) {
                System.err.println("invalid parameter value [" + output_type + "]");
                System.exit(-1);
            }
        } catch (CmdLineException e) {
            e.printStackTrace();
            parser.printUsage(System.out);
            return;
        }

        app.processMain();
    }

    private void processMain() {
        // The reference is read in full first because every later sequence lookup scans this list.
        ref_seq_list = readFasta(fasta_file);

        try {
            // The VCF must be gzip-compressed; a plain-text file makes GZIPInputStream throw an
            // IOException, which is printed and ends processing.
            InputStream fileStream = new FileInputStream(vcf_file);
            InputStream gzipStream = new GZIPInputStream(fileStream);
            Reader decoder = new InputStreamReader(gzipStream, "UTF-8");
            BufferedReader reader = new BufferedReader(decoder);

            // Without --out, output stays null and process_line prints each record to stdout
            // instead.
            if(null != this.output_file) {
                this.output = new BufferedWriter(new FileWriter(new File(this.output_file)));
            }

            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }
                process_line(line);
            }

            if(output != null) {
                output.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void process_line(String line) {
        try {
            char head = line.charAt(0);

            if(head != '#') {
                ArrayList<VCFData> list = getVCFDatas(line);
                Iterator<VCFData> iterator = list.iterator();
                int locus_name_suffix = 1;

                while(iterator.hasNext()) {
                    VCFData vcfdata = iterator.next();

                    if((this.snp_only && !vcfdata.isSNP())
                       || (this.insertion_only && !vcfdata.isInsertion())
                       || (this.deletion_only && !vcfdata.isDeletion())) {
                        continue;
                    }

                    BeadData beaddata = new BeadData();

                    String locusname;
                    // Illumina names use the zero-padded counter, e.g. TOMMO_chr1_00000001, and
                    // the other modes use position and alleles, e.g. TOMMO_chr1_12345_A_G. The
                    // counter advances here, before the N check, so a record dropped later still
                    // uses up a number.
                    if(this.output_type.equals("illumina")) {
                        locusname = "TOMMO_" + vcfdata.getChromosome() + "_" + locus_name_index(this.locus_name_index++);
                    } else {
                        locusname = "TOMMO_" + vcfdata.getChromosome() + "_" + vcfdata.getPosition() + "_" + vcfdata.getRef() + "_" + vcfdata.getAlt();
                    }

                    beaddata.setLocusName(locusname);

                    // A record that is none of SNP, insertion or deletion is still emitted with
                    // target type error, and getSequenceData gives it an empty sequence.
                    if(vcfdata.isSNP()) {
                        beaddata.setTargetType("SNP");
                    } else if(vcfdata.isInsertion() || vcfdata.isDeletion()) {
                        beaddata.setTargetType("INDEL");
                    } else {
                        beaddata.setTargetType("error");
                    }

                    String seq_str = getSequenceData(vcfdata.getChromosome(), vcfdata.getPosition(), vcfdata.getType(), vcfdata.getRef(), vcfdata.getAlt());
                    // Records whose flanks or alleles contain an uppercase N are dropped, with a
                    // message on stderr.
                    if(isIncludeN(seq_str)) {
                        System.err.println("include N");
                        continue;
                    }
                    beaddata.setSequence(seq_str);

                    // Drops the first three characters of the name, so a name such as chr7 becomes
                    // 7.
                    beaddata.setChromosome(vcfdata.getChromosome().substring(3));

                    // For illumina deletions the coordinate moves past the VCF anchor base to the
                    // first deleted base, e.g. position 100 becomes 101.
                    if(this.output_type.equals("illumina") && vcfdata.getType().equals("DEL")) {
                        int delete_position = Integer.parseInt(vcfdata.getPosition());
                        beaddata.setCoordinate(String.valueOf(delete_position + 1));
                    } else {
                        beaddata.setCoordinate(vcfdata.getPosition());
                    }
                    beaddata.setGenomeBuildVersion("0");
                    beaddata.setSource("unknown");
                    beaddata.setSourceVersion("0");
                    beaddata.setSequenceOrientation("Forward");
                    beaddata.setPlusMinus("Plus");
                    beaddata.setForceInfiniumI("FALSE");

                    // Stdout always gets the comma form and ignores -n; file output picks the
                    // comma or the tab form by output type.
                    if(null == output_file) {
                        System.out.println(beaddata);
                    } else if(this.num_output >= 0) {
                        if(this.num_output > 0) {
                            this.num_output--;
                            if(this.output_type.equals("illumina")) {
                                output.write(beaddata.toString() + "\n");
                            } else {
                                output.write(beaddata.toSequenomString() + "\n");
                            }
                        }
                    } else {
                        if(this.output_type.equals("illumina")) {
                            output.write(beaddata.toString() + "\n");
                        } else {
                            output.write(beaddata.toSequenomString() + "\n");
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a tab-separated VCF data line into one VCFData per comma-separated ALT allele, all
     * sharing the same CHROM, POS, ID and REF; e.g. ALT A,T gives two entries. The first five
     * columns must exist, and QUAL, FILTER, INFO and FORMAT are set only when present.
     */
    private ArrayList<VCFData> getVCFDatas(String line) {
        if(this.debug) {
            if(line.length() > 80) {
                System.out.println(line.substring(0, 80));
            } else {
                System.out.println(line);
            }
        }

        ArrayList<VCFData> list = new ArrayList<VCFData>();

        String[] items = line.split("\t");

        String[] alt = items[4].split(",");

        for(int i = 0; i < alt.length; i++) {
            if(this.debug) {
                System.out.println("alt:" + alt[i]);
            }

            VCFData vcfdata = new VCFData();
            vcfdata.setChromosome(items[0]);
            vcfdata.setPosition(items[1]);
            vcfdata.setId(items[2]);
            vcfdata.setRef(items[3]);
            vcfdata.setAlt(alt[i]);

            if(items.length >= 6) vcfdata.setQuality(items[5]);
            if(items.length >= 7) vcfdata.setFilter(items[6]);
            if(items.length >= 8) vcfdata.setInformation(items[7]);
            if(items.length >= 9) vcfdata.setFormat(items[8]);

            // Called once all fields are set, because process_line queries the type right after
            // this list is returned.
            vcfdata.setType();

            list.add(vcfdata);
        }

        return list;
    }

    /**
     * Reads every FASTA record into memory in file order; the true flag makes picard cut names at
     * the first whitespace so they can equal VCF chromosome names.
     */
    private ArrayList<ReferenceSequence> readFasta(String filename) {
        ArrayList<ReferenceSequence> list = new ArrayList<ReferenceSequence>();

        File file = new File(filename);
        FastaSequenceFile fasta = new FastaSequenceFile(file, true);

        ReferenceSequence seq = null;
        do {
            seq = fasta.nextSequence();
            if(seq != null) {
                list.add(seq);
            }
        } while(seq != null);

        return list;
    }

    /**
     * Builds the bracketed probe sequence around a 1-based VCF position; any type other than SNP,
     * INS and DEL gives an empty string.
     */
    private String getSequenceData(String chromosome, String position, String type, String ref, String alt) {
        int target_position = Integer.parseInt(position);
        if(this.debug) {
            String debug_s = getSequenceData(chromosome, target_position - this.sequence_length , this.sequence_length * 2 + 1);
            System.out.println("DEBUG: " + debug_s);
        }

        String left, right;
        if(type.equals("SNP")) {
            // For a SNP at 100 with length 50, the left flank covers 50-99 and the right flank
            // 101-150, so the SNP base itself appears only in the brackets.
            left = getSequenceData(chromosome, target_position - this.sequence_length, this.sequence_length);
            right = getSequenceData(chromosome, target_position + 1, this.sequence_length);

            String result = left + "[" + ref + "/" + alt + "]" + right;
            return result;
        } else if(type.equals("INS")) {
            // The left flank starts one base later so it ends on the anchor base at the VCF
            // position, e.g. 51-100 for position 100.
            left = getSequenceData(chromosome, target_position - this.sequence_length + 1, this.sequence_length);
            right = getSequenceData(chromosome, target_position + 1, this.sequence_length);

            // Gives the inserted bases, e.g. REF A and ALT ATT give TT.
            String insertion = diff_string(ref, alt);

            String result = left + "[-/" + insertion + "]" + right;
            return result;
        } else if(type.equals("DEL")) {
            left = getSequenceData(chromosome, target_position - this.sequence_length + 1, this.sequence_length);

            String deletion = diff_string(ref, alt);
            // The right flank skips the deleted bases: REF ACG and ALT A give CG, so for position
            // 100 it starts at 103.
            right = getSequenceData(chromosome, target_position + deletion.length() + 1, this.sequence_length);

            String result;
            // Illumina writes deletions in the same [-/bases] form as insertions, while the
            // sequenom modes put the deleted bases first.
            if(this.output_type.equals("illumina")) {
                result = left + "[-/" + deletion + "]" + right;
            } else {
                result = left + "[" + deletion + "/-]" + right;
            }

            return result;
        }

        return "";
    }

    /**
     * Turns the 1-based position into a 0-based offset and copies length bases from the first
     * sequence whose name equals the chromosome. It returns the text error when no name matches.
     * The bytes are decoded with the platform default charset. A range outside the sequence throws
     * IndexOutOfBoundsException.
     */
    private String getSequenceData(String chromosome, int position, int length) {
        int target_position = position - 1;
        Iterator<ReferenceSequence> iterator = ref_seq_list.iterator();
        while(iterator.hasNext()) {
            ReferenceSequence ref_seq = iterator.next();
            String name = ref_seq.getName();
            if(chromosome.equals(name)) {
                byte[] data = ref_seq.getBases();
                String result = new String(data, target_position, length);
                return result;
            }
        }

        return "error";
    }

    /**
     * Returns the tail of the longer string past the shorter one's length, without checking that
     * the two share that prefix; equal lengths give an empty string.
     */
    private String diff_string(String s1, String s2) {
        int s1_length = s1.length();
        int s2_length = s2.length();
        int common_length = Math.min(s1_length, s2_length);

        if(s1_length > s2_length) {
            return s1.substring(common_length);
        } else {
            return s2.substring(common_length);
        }
    }

    private boolean isIncludeN(String s) {
        // Only an uppercase N is matched; a lowercase n passes.
        int index = s.indexOf('N');
        if(index >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero-pads to eight digits by adding 100000000 and dropping the leading 1, e.g. 42 becomes
     * 100000042 and then 00000042.
     */
    private String locus_name_index(int i) {
        int x = i + 100000000;
        String s = String.valueOf(x);
        return s.substring(1);
    }
}
