package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import net.sf.picard.reference.IndexedFastaSequenceFile;

import org.broad.tribble.AbstractFeatureReader;
import org.broad.tribble.CloseableTribbleIterator;
import org.broad.tribble.FeatureReader;
import org.broadinstitute.variant.vcf.VCFCodec;
import org.broadinstitute.variant.vcf.VCFHeader;
import org.broadinstitute.variant.variantcontext.Allele;
import org.broadinstitute.variant.variantcontext.VariantContext;

/**
 * convert vcf to vcfl
 * 
 *
 */
public class PersonalLightVCFLMerge {
    
    /**
     * Returns the display string of the second allele; the separator is not used.
     */
    public static String joinString(List<Allele> data, String separator) {
        // Index 0 is the reference allele, so only the first alternate is written, even at
        // multi-allelic sites. A site with no alternate gives ".", as in the VCF.
        if (data.size() < 2) return ".";
        return data.get(1).getDisplayString();
    }
    
    /**
     * Hook method
     */
    public static void main(String[] args) throws Exception {

        VCFCodec vcfCodec = new VCFCodec(); 
        boolean requireIndex = false;
        
        // load reference file
        File ref = new File( args[0] );
        // The dictionary is discarded; the call only makes the run fail early if the reference
        // cannot be opened.
        new IndexedFastaSequenceFile(ref).getSequenceDictionary();
        
        for(int i = 1; i < args.length; i++) {
            String filename = args[i];
            String outputFile = filename;
            // Only a trailing ".gz" is removed: "a.vcf.gz" becomes "a.vcf", then "a.vcf.vcfl".
            outputFile = outputFile.replaceAll("\\.gz$","");
            File fileout  = new File(outputFile + ".vcfl");
            System.err.println("now converting to" + fileout);
            
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileout));
            
            FeatureReader<VariantContext> reader = (FeatureReader<VariantContext>)AbstractFeatureReader.getFeatureReader(filename, vcfCodec, requireIndex); 
            VCFHeader header = (VCFHeader)reader.getHeader();
            CloseableTribbleIterator<VariantContext> iterator  = reader.iterator(); 
            while(iterator.hasNext()){
                VariantContext vc = iterator.next();
                
                StringBuffer buffer = new StringBuffer();
                // Output columns are chromosome, start, reference allele, first alternate and
                // Phred-scaled quality, separated by tabs.
                buffer.append( vc.getChr() + "\t")
                      .append( vc.getStart())
                      .append( "\t")
                      .append( vc.getReference().getDisplayString())
                      .append( "\t")
                      .append( joinString(vc.getAlleles(), ",") )
                      .append( "\t")
                      .append( vc.getPhredScaledQual())
                      .append( "\n");
                 bw.write(buffer.toString());
            }
            
            reader.close(); 
            bw.close();
        }
    }
}
