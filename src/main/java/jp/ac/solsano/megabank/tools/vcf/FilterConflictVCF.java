/*
 * Splits a multi-sample VCF into sites where every sample has the same genotype and sites where
 * they differ. characterPL first copies the --input file into tmp.vcf, in the output file's
 * directory, turning each "." next to a "," into "0". Only if that copy succeeds does main read
 * tmp.vcf with a VCFCodec. It writes each record to --output when all genotype strings equal the
 * first sample's, and to --fail otherwise. Both writers get the input header and the sequence
 * dictionary of the indexed reference. Each site is printed to stdout as chr:pos, and tmp.vcf is
 * deleted after the reader is closed.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.samtools.SAMSequenceDictionary;

import org.broad.tribble.AbstractFeatureReader;
import org.broad.tribble.CloseableTribbleIterator;
import org.broad.tribble.FeatureReader;
import org.broadinstitute.variant.vcf.VCFCodec;
import org.broadinstitute.variant.vcf.VCFHeader;
import org.broadinstitute.variant.variantcontext.VariantContext;
import org.broadinstitute.variant.variantcontext.writer.VariantContextWriter;
import org.broadinstitute.variant.variantcontext.writer.VariantContextWriterFactory;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Filter conflict vcf
 * 
 *
 */
public class FilterConflictVCF {
    public static final String DEFAULT_OUTPUT_FILE = "stdout";
    public static final String APPNAME = "VCFHeteroIntervalCouter";
    static final boolean DEFAULT_DEBUG_FLAG = false;
    
    /**
     * Command
     */
    @Argument(index = 0, metaVar = "CMD", required = true, usage = "main command: index search")
    private String command = "ref.fa";
    
    /**
     * An input file name
     */
    @Option(name = "--input", usage = "input VCF file: default stdin")
    private String inputVCFFile = "stdin";
    
    @Option(name = "--output", usage = "save the output VCF file")
    private String outputVCFFile = "stdout";
    
    /**
     * Destination for records whose samples disagree on genotype.
     */
    @Option(name = "--fail", usage = "save the output VCF file")
    private String outputVCFFilef = "stdout";
    
    /**
     * a debug mode or not
     */
    @Option(name = "--debug", usage = "enable debug mode:false")
    private boolean debug = DEFAULT_DEBUG_FLAG;
    
    /**
     * Hook method
     */
    public static void main(String[] args) throws Exception {
        
        // parse args
        FilterConflictVCF app = new FilterConflictVCF();
        // args4j fills the annotated fields of app from the arguments; a parse error prints usage
        // and ends main.
        CmdLineParser args_parser = new CmdLineParser(app);
        try {
            args_parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Example: java VCFHeteroIntervalCouter count --input <VCF> --output <VCF> --fail <VCF>");
            args_parser.printUsage(System.out);
            return;
        }
        
        
        VCFCodec vcfCodec = new VCFCodec(); 
        boolean requireIndex = false;
        
        File fileout  = new File(app.outputVCFFile);
        File fileoutf = new File(app.outputVCFFilef);
        // getAbsoluteFile makes getParent return a directory even when the output name has none,
        // so the temporary file sits beside the output.
        File filetmp  = new File(new File(app.outputVCFFile).getAbsoluteFile().getParent() + "/tmp.vcf" );
        System.err.println("now converting to" + fileout);
        
        // load reference file
        File ref = new File( args[0] );
        // The first positional argument is also read as the reference FASTA path; its index must
        // be present for IndexedFastaSequenceFile to load the sequence dictionary.
        SAMSequenceDictionary dict = new IndexedFastaSequenceFile(ref).getSequenceDictionary();
        
        // characterPL returns false after an I/O failure, and then nothing is filtered or written.
        if( characterPL(app, filetmp) ){
            // requireIndex is false, so tmp.vcf is read without a Tribble index.
            FeatureReader<VariantContext> reader = (FeatureReader<VariantContext>)AbstractFeatureReader.getFeatureReader(filetmp.toString(), vcfCodec, requireIndex); 
            VCFHeader header = (VCFHeader)reader.getHeader(); 
            CloseableTribbleIterator<VariantContext> iterator  = reader.iterator(); 
            VariantContextWriter writer  = VariantContextWriterFactory.create( fileout,  dict ); 
            VariantContextWriter writerf = VariantContextWriterFactory.create( fileoutf, dict ); 
            writer.writeHeader(header);
            writerf.writeHeader(header);
            while(iterator.hasNext()){
                VariantContext vc = iterator.next();
                System.out.println(vc.getChr() + ":" + vc.getStart());
                int size = vc.getNSamples();
                // Sample 0's genotype string is the one every other sample is compared with; count
                // starts at 1 because sample 0 matches itself.
                String org1 = vc.getGenotype(0).getGenotypeString();
                int count = 1;
                for( int i = 1; i < size; i++ ){
                    if( vc.getGenotype(i).getGenotypeString().equals( org1 ) )
                        count++;
                }
                // Example: with genotypes "A/A", "A/A" and "A/G", count is 2 and size is 3, so the
                // record goes to the fail file.
                if( count == size ) {
                    writer.add(vc); 
                }else {
                    writerf.add(vc); 
                }
            }
            writerf.close();
            writer.close();
            reader.close(); 
            // The temporary copy is removed only after the reader has been closed.
            filetmp.delete();
        }
        
        
    }

    /**
     * This method replaces "." next to "," with "0" and writes the result to filetmp
     * @param app
     * @param filetmp
     * @return boolean
     */

    public static boolean characterPL(FilterConflictVCF app, File filetmp) {

        BufferedWriter bufferedWriter;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filetmp));
            BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(app.inputVCFFile)));

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // The bytes come from the platform default charset; each byte is tested on its own
                // against the ASCII characters '.' and ','.
                byte[] byteline = line.getBytes();
                boolean bChanged = false;

                // if you want to change another character to another, you must change "," and "0"
                byte cl = 0;
                byte cc = 0;
                byte cr = 0;
                for (int ch = 0; ch < byteline.length; ch++) {
                    // cr is the next byte, or 0 past the last byte, so a final "." only checks its
                    // left neighbour.
                    cr = ch < byteline.length - 1 ? byteline[ch + 1] : 0;
                    cc = byteline[ch];
                    // Example: "1,.,3" becomes "1,0,3", and ".,." becomes "0,0", while "./." stays
                    // as it is because neither "." touches a comma.
                    if (cc == '.' && (cl == ',' || cr == ',')) {
                        byteline[ch] = '0';
                        bChanged = true;
                    }
                    // cl takes the byte as read, before any replacement, so a "0" written here is
                    // never taken as a comma for the next byte.
                    cl = cc;
                }

                // Lines with no change are written back as the original String, without
                // re-encoding.
                String newLine = line;
                if (bChanged) {
                    newLine = new String(byteline);
                }
                bufferedWriter.write(newLine);
                bufferedWriter.newLine();
            }


            bufferedReader.close();
            bufferedWriter.close();

         } catch (FileNotFoundException e) {
            // Returning false tells main to skip the filtering step.
            System.err.println("File Not Found to" + app.inputVCFFile);
            return false;
        } catch (IOException e) {
            System.err.println("IO Exception "+ app.inputVCFFile);
            return false;
        }
         
        return true;
    }


    

}
