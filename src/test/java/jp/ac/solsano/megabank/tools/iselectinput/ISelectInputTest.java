/*
 * Writes a 100-base chr1 reference and a gzipped VCF holding one SNP, one insertion and one
 * deletion. It runs ISelectInput with 5 flanking bases and compares the Illumina rows line by
 * line.
 */
package jp.ac.solsano.megabank.tools.iselectinput;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISelectInputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String REF = "CGATTCAAATGACGGCAGCAGGCCGGGAGTCCCTGAGAGGCTTGTTCCGGAAATGTGCCATCTGCGTGCGAACGCAGCGTAAGAGGAGGGCTAGCTGCGT";

	private File run(String type) throws Exception {
		File fasta = TestFiles.write(new File(tmp.getRoot(), "ref.fa"), ">chr1\n" + REF + "\n");
		File vcf = TestFiles.writeGz(new File(tmp.getRoot(), "in.vcf.gz"), "##fileformat=VCFv4.1\n"
				+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n" + "chr1\t20\t.\tA\tG\t50\tPASS\t.\n"
				+ "chr1\t40\t.\tG\tGTT\t50\tPASS\t.\n" + "chr1\t60\t.\tATC\tA\t50\tPASS\t.\n");
		File out = new File(tmp.getRoot(), type + ".txt");
		ISelectInput.main(new String[] { "--vcf", vcf.getPath(), "--fasta", fasta.getPath(), "--out", out.getPath(),
				"--seqlen", "5", "--output-type", type });
		return out;
	}

	@Test
	public void illuminaRows() throws Exception {
		// The SNP at 20 is flanked by bases 15-19 and 21-25. The insertion keeps position 40, and
		// its left flank ends on the anchor G. The deletion is reported at its first removed base,
		// 60 + 1 = 61, with flanks TGCCA and TGCGT around the removed TC.
		assertEquals(Arrays.asList("TOMMO_chr1_00000001,SNP,GCAGC[A/G]GGCCG,1,20,0,unknown,0,Forward,Plus,FALSE",
				"TOMMO_chr1_00000002,INDEL,AGAGG[-/TT]CTTGT,1,40,0,unknown,0,Forward,Plus,FALSE",
				"TOMMO_chr1_00000003,INDEL,TGCCA[-/TC]TGCGT,1,61,0,unknown,0,Forward,Plus,FALSE"),
				TestFiles.lines(run("illumina")));
	}
}
