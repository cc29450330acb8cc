/*
 * Runs OmniVCF.main end to end on a one-contig reference FASTA, a probe manifest and a
 * comma-separated final report, all written into a temporary folder. It then reads the VCF written
 * for each sample back without its ## meta lines and compares it with the expected column header
 * and data rows. The manifest gets 8 filler lines and the report 10 before their data, and no
 * filler text appears in the expected output.
 */
package jp.ac.solsano.megabank.tools.omnivcf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OmniVCFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a final report row: the columns OmniVCF reads, the rest empty */
	private static String row(String snp, String sample, String allele1, String allele2, int pos, String snpColumn) {
		// Builds a 35-column row with every cell an empty string, so unset cells still produce
		// their commas; only the columns set below carry values.
		String[] c = new String[35];
		Arrays.fill(c, "");
		c[0] = snp;
		c[1] = sample;
		// Columns 4, 20 and 21 come back as GCS 0.8, GTS 0.9 and CLS 0.7 in the expected FORMAT
		// values, in the order GTS, CLS, GCS.
		c[4] = "0.8";
		c[16] = allele1;
		c[17] = allele2;
		c[18] = "1";
		c[19] = String.valueOf(pos);
		c[20] = "0.9";
		c[21] = "0.7";
		c[22] = snpColumn;
		c[26] = "+";
		// The eight signal values fill columns 27 to 34 and reappear in the same order as TH, R,
		// X, Y, XR, YR, BAF and LRR, for example 100 and 200 as XR and YR.
		String[] signal = { "0.5", "1.1", "0.3", "0.4", "100", "200", "0.5", "0.01" };
		System.arraycopy(signal, 0, c, 27, signal.length);
		StringBuilder sb = new StringBuilder(c[0]);
		for (int i = 1; i < c.length; i++) {
			sb.append(',').append(c[i]);
		}
		return sb.append('\n').toString();
	}

	@Test
	public void oneVcfPerSample() throws Exception {
		// chr1:20 is A, chr1:30 is T
		File fasta = TestFiles.write(tmp.newFile("ref.fa"), ">chr1\n"
				+ "CGATTCAAATGACGGCAGCAGGCCGGGAGTCCCTGAGAGGCTTGTTCCGGAAATGTGCCATCTGCGTGC\n");
		StringBuilder manifest = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			manifest.append("header").append(i).append('\n');
		}
		// Two probe lines map ilmn1 to rs1 and ilmn2 to rs2, which is why the expected rows carry
		// ilmn IDs in the ID column and RSID=rs values in INFO.
		manifest.append("ilmn1,rs1,x\nilmn2,rs2,x\n[Controls]\n");
		StringBuilder report = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			report.append("header").append(i).append('\n');
		}
		// S0 has no-calls alone
		report.append(row("rs1", "S0", "-", "-", 20, "[A/G]")).append(row("rs2", "S1", "C", "C", 30, "[C/T]")).append(row("rs1", "S1", "A", "G", 20, "[A/G]"))
				.append(row("rs1", "S2", "G", "G", 20, "[A/G]")).append(row("rs2", "S2", "-", "-", 30, "[C/T]"));
		File out = tmp.newFolder("out");
		OmniVCF.main(new String[] { "--fasta", fasta.getPath(), "--manifest",
				TestFiles.write(tmp.newFile("m.csv"), manifest.toString()).getPath(), "--omni",
				TestFiles.write(tmp.newFile("r.csv"), report.toString()).getPath(), "--out", out.getPath() });
		// QUAL, FILTER and the trailing CNV value are all '.', and only the GT value differs
		// between the expected rows.
		String format = "\t.\t.\tRSID=rs%d\tGT:GTS:CLS:GCS:TH:R:X:Y:XR:YR:BAF:LRR:CNV\t%s:0.9:0.7:0.8:0.5:1.1:0.3:0.4:100:200:0.5:0.01:.";
		// For S1 the rs2 row comes before rs1 in the report, but the output is in position order;
		// A/G against REF A gives 0/1, and C/C against REF T with SNP [C/T] gives 1/1.
		assertEquals(Arrays.asList("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
				"chr1\t20\tilmn1\tA\tG" + String.format(format, 1, "0/1"),
				"chr1\t30\tilmn2\tT\tC" + String.format(format, 2, "1/1")), dataLines(new File(out, "S1.vcf")));
		// S2 keeps only its called rs1 row; its rs2 no-call produces no data line.
		assertEquals(Arrays.asList("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS2",
				"chr1\t20\tilmn1\tA\tG" + String.format(format, 1, "1/1")), dataLines(new File(out, "S2.vcf")));
	}

	/**
	 * Drops the ## meta lines but keeps the #CHROM header, so the comparison covers the sample
	 * column name as well as the data rows.
	 */
	private static List<String> dataLines(File vcf) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : TestFiles.lines(vcf)) {
			if (!line.startsWith("##")) {
				lines.add(line);
			}
		}
		return lines;
	}
}
