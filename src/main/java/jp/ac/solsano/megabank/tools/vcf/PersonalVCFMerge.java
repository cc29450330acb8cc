/*
 * Copies each VCF named after a reference FASTA to a new VCF through the variant writer, one
 * output per input. The sequence dictionary of the indexed reference given first is handed to
 * every writer. Each input is read without an index, its header is written first and then every
 * record is copied in order.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.File;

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

public class PersonalVCFMerge {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception{
		VCFCodec vcfCodec=new VCFCodec();
		boolean requireIndex=false;
		
		IndexedFastaSequenceFile f=new IndexedFastaSequenceFile(new File(args[0]));
		SAMSequenceDictionary dict = f.getSequenceDictionary();
		for(int i=1;i<args.length;i++){
			String filename = args[i];
			// Outputs are named by argument position in the working directory: for "ref.fa a.vcf
			// b.vcf" they are 1.vcf and 2.vcf.
			File fileout=new File(i + ".vcf");
			VariantContextWriter writer=VariantContextWriterFactory.create(fileout, dict);
			
			FeatureReader<VariantContext> reader=(FeatureReader<VariantContext>) AbstractFeatureReader.getFeatureReader(filename,vcfCodec,requireIndex);		
			
			VCFHeader header=( VCFHeader)reader.getHeader();
			writer.writeHeader(header);
			CloseableTribbleIterator<VariantContext> iterator=reader.iterator();
			while( iterator.hasNext()){
				
				VariantContext vc=iterator.next();
				writer.add(vc);
			}
			reader.close();
			writer.close();
		}
	}
}
