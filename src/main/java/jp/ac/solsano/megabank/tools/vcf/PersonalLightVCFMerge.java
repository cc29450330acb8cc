/*
 * Converts each VCF named after a reference FASTA into a light tab-separated table with one row
 * per record. main opens the indexed reference given first, then for every later argument reads
 * the VCF without an index through the Tribble feature reader. It writes each record's chromosome,
 * start, reference allele, first alternate allele and Phred-scaled quality to a .vcfl file, and
 * closes the reader and writer before the next file.
 */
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

public class PersonalLightVCFMerge {
	/**
	 * Returns only the allele at index 1, the first one after the reference; the separator is not
	 * used, and a record with no alternate gives ".", as in the VCF.
	 */
	public static String joinString(List<Allele> data, String separator)
	{
		if (data.size() < 2) return ".";
		return data.get(1).getDisplayString();

	}
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception{
		VCFCodec vcfCodec=new VCFCodec();
		boolean requireIndex=false;
		
		// The reference must have a FASTA index for IndexedFastaSequenceFile to open it; its
		// sequence dictionary is read but not kept.
		IndexedFastaSequenceFile f=new IndexedFastaSequenceFile(new File(args[0]));
		f.getSequenceDictionary();
		for(int i=1;i<args.length;i++){
			String filename = args[i];
			String outputFile=filename;
			// Only a trailing ".gz" is dropped, e.g. "x.vcf.gz" becomes "x.vcf" and the output
			// "x.vcf.vcfl".
			outputFile=outputFile.replaceAll("\\.gz$", "");
			
			File fileout=new File(outputFile+".vcfl");
			System.err.println("now converting to" + fileout);
			// An existing file with the same .vcfl name is overwritten.
			BufferedWriter bw=new BufferedWriter(new FileWriter(fileout));
			FeatureReader<VariantContext> reader=(FeatureReader<VariantContext>) AbstractFeatureReader.getFeatureReader(filename,vcfCodec,requireIndex);		
			
			VCFHeader header=( VCFHeader)reader.getHeader();
			CloseableTribbleIterator<VariantContext> iterator=reader.iterator();
			while( iterator.hasNext()){
				
				VariantContext vc=iterator.next();
				StringBuffer buffer=new StringBuffer();
				// Example: a record at chr1:12345 with A>G and QUAL 50 gives the row "chr1 12345 A
				// G 50.0", with tabs between the fields.
				buffer.append( vc.getChr()+"\t").append( vc.getStart() ).append( "\t" )
				.append( vc.getReference().getDisplayString() ).append( "\t" ).append(joinString(vc.getAlleles(),",")).append("\t")
				.append( vc.getPhredScaledQual() ).append( "\n" );
				bw.write(buffer.toString());
			}
			reader.close();
			bw.close();
		}
	}
}
