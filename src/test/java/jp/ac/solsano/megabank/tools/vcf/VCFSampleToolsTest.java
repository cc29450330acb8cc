/*
 * Runs the VCF command-line tools of this package end to end through their main methods, on small
 * VCF, BED and TSV files written into a per-test temporary folder. It then checks the files or
 * standard output the tools produce. Helpers build the inputs: a seeded two-chromosome FASTA
 * reference, plain or gzip text files and genotype-only VCFs. Another helper strips header lines
 * from outputs so assertions see data rows alone. Tests share only the constant header and array
 * FORMAT strings; every other input is rebuilt per test.
 */
package jp.ac.solsano.megabank.tools.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFSampleToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ends with a #CHROM line naming the single sample S1 and has no trailing newline, so a test
	 * can append "\tS2" for a second sample column and file() supplies the line break.
	 */
	static final String HEADER = "##fileformat=VCFv4.1\n##INFO=<ID=DEP,Number=1,Type=Integer,Description=\"Depth\">\n"
			+ "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1";

	/**
	 * Thirteen keys; each arrayVcf row gives one value per key in this order, so TH is the fifth
	 * value and BAF the eleventh, which the call-check test reads back by column name.
	 */
	static final String ARRAY_FORMAT = "GT:GTS:CLS:GCS:TH:R:X:Y:XR:YR:BAF:LRR:CNV";

	private File reference() throws Exception {
		// Fixed seeds make the sequences the same on every run; the leading A matches REF A of the
		// records at chr1:1, and chr1 is 400 bases long, chr2 300.
		String chr1 = "A" + TestFiles.randomBases(new java.util.Random(3), 399);
		return TestFiles.writeFasta(new File(tmp.getRoot(), "ref.fa"), TestFiles.sequences("chr1", chr1,
				"chr2", TestFiles.randomBases(new java.util.Random(4), 300)));
	}

	private File file(String name, String... lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		File file = new File(tmp.getRoot(), name);
		// Every line gets a trailing newline; a name ending in .gz is written compressed through
		// TestFiles.writeGz, any other as plain text.
		return name.endsWith(".gz") ? TestFiles.writeGz(file, sb.toString()) : TestFiles.write(file, sb.toString());
	}

	private List<String> dataLines(File vcf) throws Exception {
		List<String> lines = TestFiles.lines(vcf);
		// Drops the leading '#' lines; at least one data line must follow, or get(0) on the
		// emptied list throws IndexOutOfBoundsException.
		while (lines.get(0).startsWith("#")) {
			lines.remove(0);
		}
		return lines;
	}

	@Test
	public void filterConflictSplitsByGenotypes() throws Exception {
		File ref = reference();
		// Two samples: at chr1:1 both are 0/1 and agree, at chr1:2 they are 0/1 and 1/1 and
		// differ, so each output file should hold exactly one of the rows.
		File in = file("in.vcf", HEADER + "\tS2", "chr1\t1\t.\tA\tC\t50\tPASS\tDEP=3\tGT\t0/1\t0/1",
				"chr1\t2\t.\tA\tC\t50\tPASS\tDEP=3\tGT\t0/1\t1/1");
		File same = new File(tmp.getRoot(), "same.vcf");
		File fail = new File(tmp.getRoot(), "conflict.vcf");
		FilterConflictVCF.main(new String[] { ref.getPath(), "--input", in.getPath(), "--output", same.getPath(),
				"--fail", fail.getPath() });
		List<String> kept = dataLines(same);
		assertEquals(1, kept.size());
		assertTrue(kept.get(0).startsWith("chr1\t1\t"));
		List<String> conflicts = dataLines(fail);
		assertEquals(1, conflicts.size());
		assertTrue(conflicts.get(0).startsWith("chr1\t2\t"));
	}

	@Test
	public void personalLightVcfMergeWritesVcfl() throws Exception {
		File ref = reference();
		// The first record is multi-allelic (ALT C,T, genotype 1/2); the expected rows keep only
		// C. QUAL is printed as a double (50 becomes 50.0), and ALT '.' passes through.
		String[] lines = { HEADER, "chr1\t1\t.\tA\tC,T\t50\tPASS\t.\tGT\t1/2", "chr2\t7\t.\tG\tGA\t31.5\tPASS\t.\tGT\t0/1",
				"chr2\t9\t.\tT\t.\t20\tPASS\t.\tGT\t0/0" };
		// only a trailing .gz is dropped: bigz.vcf is not b.vcf
		File a = file("bigz.vcf", lines);
		File b = file("b.vcf.gz", lines);
		List<String> expected = Arrays.asList("chr1\t1\tA\tC\t50.0", "chr2\t7\tG\tGA\t31.5", "chr2\t9\tT\t.\t20.0");
		PersonalLightVCFMerge.main(new String[] { ref.getPath(), a.getPath(), b.getPath() });
		assertEquals(expected, TestFiles.lines(new File(tmp.getRoot(), "bigz.vcf.vcfl")));
		assertEquals(expected, TestFiles.lines(new File(tmp.getRoot(), "b.vcf.vcfl")));
		// Removed so that the file checked next can only have been written by
		// PersonalLightVCFLMerge, run on a alone.
		new File(tmp.getRoot(), "bigz.vcf.vcfl").delete();
		PersonalLightVCFLMerge.main(new String[] { ref.getPath(), a.getPath() });
		assertEquals(expected, TestFiles.lines(new File(tmp.getRoot(), "bigz.vcf.vcfl")));
	}

	@Test
	public void personalVcfMergeCopiesToTheWorkingDirectory() throws Exception {
		File ref = reference();
		File in = file("in.vcf", HEADER, "chr1\t1\t.\tA\tC\t50\tPASS\tDEP=3\tGT\t0/1");
		// The tool writes 1.vcf into the working directory rather than the temporary folder, so
		// the finally block deletes it and its .idx to leave nothing behind.
		File out = new File("1.vcf");
		try {
			PersonalVCFMerge.main(new String[] { ref.getPath(), in.getPath() });
			assertEquals(Arrays.asList("chr1\t1\t.\tA\tC\t50\tPASS\tDEP=3\tGT\t0/1"), dataLines(out));
		} finally {
			out.delete();
			new File("1.vcf.idx").delete();
		}
	}

	/**
	 * Both the window file and count.tsv have fixed names, so a second call in one test overwrites
	 * the first call's files.
	 */
	private List<String> countHetero(File vcf, String bed) throws Exception {
		File windows = file("windows.bed.gz", bed.split("\n"));
		File out = new File(tmp.getRoot(), "count.tsv");
		VCFHeteroIntervalCounter.main(new String[] { "count", "--input", vcf.getPath(), "--interval",
				windows.getPath(), "--output", out.getPath() });
		return TestFiles.lines(out);
	}

	/**
	 * Arguments come in triples of chromosome, position and genotype, each becoming an A>C record;
	 * a length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
	 */
	private static String genotypes(Object... chrPosGt) {
		StringBuilder sb = new StringBuilder(HEADER);
		for (int i = 0; i < chrPosGt.length; i += 3) {
			sb.append('\n').append(chrPosGt[i]).append('\t').append(chrPosGt[i + 1])
					.append("\t.\tA\tC\t50\tPASS\t.\tGT\t").append(chrPosGt[i + 2]);
		}
		return sb.toString();
	}

	@Test
	public void heteroIntervalCounterCountsEachWindow() throws Exception {
		File vcf = file("in.vcf.gz", genotypes("chr1", 10, "0/1", "chr1", 20, "1/1", "chr1", 150, "0/1",
				"chr1", 250, "0/0", "chr2", 10, "0/1", "chr2", 50, "0/1", "chr2", 150, "1/1"));
		// Columns are het, non-het, total and het/total. chr1 0-100 holds 10 (0/1) and 20 (1/1),
		// giving 1, 1, 2 and 0.5; 0/0 at 250 counts as non-het, giving 0, 1, 1 and 0.0.
		assertEquals(Arrays.asList("chr1\t0\t100\t1\t1\t2\t0.5", "chr1\t100\t200\t1\t0\t1\t1.0",
				"chr1\t200\t300\t0\t1\t1\t0.0", "chr2\t0\t100\t2\t0\t2\t1.0", "chr2\t100\t200\t0\t1\t1\t0.0"),
				countHetero(vcf, "chr1\t0\t100\nchr1\t100\t200\nchr1\t200\t300\nchr2\t0\t100\nchr2\t100\t200"));
		// by default the rows alone go to standard output
		final String[] args = { "count", "--input", vcf.getPath(), "--interval", new File(tmp.getRoot(), "windows.bed.gz").getPath() };
		// Same arguments without --output; the captured text must equal count.tsv's lines, each
		// ending in a newline.
		String stdout = TestFiles.stdoutOf(() -> VCFHeteroIntervalCounter.main(args));
		assertEquals(String.join("\n", TestFiles.lines(new File(tmp.getRoot(), "count.tsv"))) + "\n", stdout);
	}

	@Test
	public void heteroIntervalCounterEmptyWindowsAndRecordsOutside() throws Exception {
		// The chr1 and chr3 records fall outside every window and yield no row. chr2 200-300 gets
		// 280 (0/1) and 250 (1/1), giving 1, 1, 2 and 0.5. Windows with no record print 0, 0, 0
		// and NaN.
		File vcf = file("in.vcf", genotypes("chr1", 5, "0/1", "chr2", 50, "0/1", "chr2", 250, "1/1",
				"chr2", 280, "0/1", "chr3", 5, "0/1"));
		assertEquals(Arrays.asList("chr2\t0\t100\t1\t0\t1\t1.0", "chr2\t100\t200\t0\t0\t0\tNaN",
				"chr2\t200\t300\t1\t1\t2\t0.5", "chr2\t300\t400\t0\t0\t0\tNaN"),
				countHetero(vcf, "chr2\t0\t100\nchr2\t100\t200\nchr2\t200\t300\nchr2\t300\t400"));
	}

	@Test
	public void simpleHeteroCountMergeWritesFiveTables() throws Exception {
		// Input rows use the counter's layout of chr, start, end, het, non-het, total and ratio.
		File s1 = file("s1.tsv", "chr1\t0\t100\t1\t3\t4\t0.25", "chr1\t100\t200\t2\t0\t2\t1.0");
		File s2 = file("s2.tsv.gz", "chr1\t0\t100\t5\t7\t12\t0.4", "chr1\t100\t200\t0\t0\t0\tNaN");
		// Each line pairs an input path with the column name used for it in the merged tables.
		File list = file("list.tsv", s1.getPath() + "\tA", s2.getPath() + "\tB");
		String prefix = new File(tmp.getRoot(), "P").getPath();
		SimpleHeteroCountMerge.main(new String[] { "merge", "--input", list.getPath(), "--outputPrefix", prefix });
		assertEquals(Arrays.asList("chr\tstart\tend\tA\tB", "chr1\t0\t100\t1\t5", "chr1\t100\t200\t2\t0"),
				TestFiles.lines(new File(prefix + "_hetero.tsv")));
		assertEquals(Arrays.asList("chr\tstart\tend\tA\tB", "chr1\t0\t100\t3\t7", "chr1\t100\t200\t0\t0"),
				TestFiles.lines(new File(prefix + "_homo.tsv")));
		// Ratios are recomputed from counts, not copied. For A, 1/4 gives 0.25; for B, 5/12 gives
		// 0.41666… although its input says 0.4; summed, (1+5)/(4+12) gives 0.375.
		assertEquals("chr1\t0\t100\t0.25\t0.4166666666666667\t0.375",
				TestFiles.lines(new File(prefix + "_ratio.tsv")).get(1));
		// Per-sample het, non-het, total and ratio columns come first, followed by the summed 10,
		// 6, 16 and 0.375.
		assertEquals("chr1\t0\t100\t1\t5\t3\t7\t4\t12\t0.25\t0.4166666666666667\t10\t6\t16\t0.375",
				TestFiles.lines(new File(prefix + "_all.tsv")).get(1));
		// Row 100-200: B's all-zero row with a NaN ratio adds nothing, so A's 0, 2 and 2 give a
		// ratio of 1.0.
		assertEquals(Arrays.asList("chr\tstart\tend\thomo_total\thetero_total\ttotal\tratio",
				"chr1\t0\t100\t10\t6\t16\t0.375", "chr1\t100\t200\t0\t2\t2\t1.0"),
				TestFiles.lines(new File(prefix + "_total.tsv")));
		// the list read from standard input, the default
		java.io.InputStream in = System.in;
		// Without --input the list is read from System.in; the original stream is restored in
		// finally so later code sees the real standard input.
		System.setIn(new java.io.FileInputStream(list));
		try {
			SimpleHeteroCountMerge.main(new String[] { "merge", "--outputPrefix", prefix + "2" });
		} finally {
			System.setIn(in);
		}
		assertEquals(TestFiles.lines(new File(prefix + "_all.tsv")), TestFiles.lines(new File(prefix + "2_all.tsv")));
	}

	@Test
	public void heteroCountMergeTakesEveryIntervalOnce() throws Exception {
		// Across both files there are four distinct intervals, since 100-200 appears in both.
		File a = file("a.cnt", "chr1\t100\t200\t1\t2", "chr1\t300\t400\t3\t4");
		File b = file("b.cnt", "chr1\t100\t200\t5\t6", "chr1\t200\t300\t7\t8", "chr1\t500\t600\t9\t9");
		final File list = file("list.tsv", a.getPath() + "\tA", b.getPath() + "\tB");
		String out = TestFiles.stdoutOf(() -> HeteroCountMerge.main(new String[] { "merge", "--input", list.getPath() }));
		assertTrue(out, out.contains("total:4\ntotal:4\n"));
	}

	private File ngsVcf() throws Exception {
		// Depths 12, 30 and 7; the genotypes are het, het and hom-alt.
		return file("ngs.vcf", HEADER, "chr1\t10\t.\tA\tC\t50\tPASS\tDEP=12\tGT\t0/1",
				"chr1\t20\t.\tG\tA\t50\tPASS\tDEP=30\tGT\t0/1", "chr2\t5\t.\tG\tT\t50\tPASS\tDEP=7\tGT\t1/1");
	}

	private File arrayVcf() throws Exception {
		// Same three sites as ngsVcf; only chr1:20 disagrees, where the NGS call is 0/1 and the
		// array call is 0/0.
		return file("array.vcf", HEADER,
				"chr1\t10\t.\tA\tC\t.\tPASS\t.\t" + ARRAY_FORMAT + "\t0/1:0.9:0.8:0.7:0.5:1.1:0.3:0.4:0.5:0.6:0.5:0.01:2",
				"chr1\t20\t.\tG\tA\t.\tPASS\t.\t" + ARRAY_FORMAT + "\t0/0:0.9:0.8:0.7:0.1:1.2:0.3:0.4:0.5:0.6:0.0:0.01:2",
				"chr2\t5\t.\tG\tT\t.\tPASS\t.\t" + ARRAY_FORMAT + "\t1/1:0.9:0.8:0.7:0.9:1.3:0.3:0.4:0.5:0.6:1.0:0.01:2");
	}

	/** the 17 genotype-pair counts of a row, with HET_HET at index 10 */
	private static final String HET_HET = "0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0\t0";

	@Test
	public void callCheckCountsByDepthAndLogsEachSite() throws Exception {
		File out = new File(tmp.getRoot(), "check.tsv");
		VCFCallCheck.main(new String[] { "--ngsvcf", ngsVcf().getPath(), "--snparrayvcf", arrayVcf().getPath(),
				"--output", out.getPath(), "--logMismatch" });
		List<String> rows = TestFiles.lines(out);
		// A header, then three blocks of 101 rows. Row 1+12 is depth 12 of the first block, where
		// chr1:10 (DEP=12, het in both) counts once.
		assertEquals(1 + 3 * 101, rows.size());
		assertEquals("12\tSNP\tDEP\tID\tNGS\tSNPARRAY\t" + HET_HET, rows.get(1 + 12));
		List<String> miss = TestFiles.lines(new File(out.getPath() + ".miss"));
		// A header plus one row per site; row 2 is chr1:20, the 0/1 versus 0/0 site, whose TH, R
		// and BAF come from its array FORMAT values.
		assertEquals(4, miss.size());
		String[] header = miss.get(0).split("\t");
		// The -1 limit keeps trailing empty fields, so the row's column count can equal the
		// header's.
		String[] row = miss.get(2).split("\t", -1);
		assertEquals(header.length, row.length);
		assertEquals("HET_REF", row[Arrays.asList(header).indexOf("TYPE")]);
		assertEquals("0.1", row[Arrays.asList(header).indexOf("TH")]);
		assertEquals("1.2", row[Arrays.asList(header).indexOf("R")]);
		assertEquals("0.0", row[Arrays.asList(header).indexOf("BAF")]);
	}

	@Test
	public void callCheck2CountsPerBedCategory() throws Exception {
		// With --maxCategory 5, the comma-separated chr2 entry exon,utr yields a row labelled utr;
		// chr2:5 (DEP=7, 1/1 in both) counts there at index 15.
		File bed = file("cat.bed", "chr1\t5\t15\texon", "chr1\t15\t25\tintron", "chr2\t1\t10\texon,utr");
		File out = new File(tmp.getRoot(), "check.tsv");
		VCFCallCheck2.main(new String[] { "--ngsvcf", ngsVcf().getPath(), "--snparrayvcf", arrayVcf().getPath(),
				"--bed", bed.getPath(), "--output", out.getPath(), "--maxCategory", "5" });
		List<String> rows = TestFiles.lines(out);
		assertTrue(rows.contains("12\tSNP\tDEP\tID\tNGS\tSNPARRAY\t" + HET_HET + "\texon"));
		// chr1:20 lies in the intron interval but has depth 30, so the depth-12 intron row stays
		// all zero.
		assertTrue(rows.contains("12\tSNP\tDEP\tID\tNGS\tSNPARRAY\t" + HET_HET.replace('1', '0') + "\tintron"));
		assertTrue(rows.contains("7\tSNP\tDEP\tID\tNGS\tSNPARRAY\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t1\t0\tutr"));
	}

	@Test
	public void callChecksMergeNestedBedEntries() throws Exception {
		StringBuilder ngs = new StringBuilder(HEADER), array = new StringBuilder(HEADER);
		// Ten sites, each het in both files at depth 12.
		for (int pos : new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 95 }) {
			ngs.append("\nchr1\t" + pos + "\t.\tA\tC\t50\tPASS\tDEP=12\tGT\t0/1");
			array.append("\nchr1\t" + pos + "\t.\tA\tC\t.\tPASS\t.\t" + ARRAY_FORMAT
					+ "\t0/1:0.9:0.8:0.7:0.5:1.1:0.3:0.4:0.5:0.6:0.5:0.01:2");
		}
		// A (0-15) overlaps B (5-100), which contains C (8-12); F (25-35) lies inside B too.
		// args[7] is the output path.
		String[] args = { "--ngsvcf", file("ngs.vcf", ngs.toString()).getPath(), "--snparrayvcf",
				file("array.vcf", array.toString()).getPath(), "--bed",
				file("n.bed", "chr1\t0\t15\tA", "chr1\t5\t100\tB", "chr1\t8\t12\tC", "chr1\t25\t35\tF").getPath(),
				"--output", new File(tmp.getRoot(), "check.tsv").getPath() };
		// VCFCallCheck writes check.tsv, which the VCFCallCheck2 run below overwrites.
		VCFCallCheck.main(args);
		// B reaches 100, past C: every site lies in the merged region
		assertEquals("12\tSNP\tDEP\tID\tNGS\tSNPARRAY\t" + HET_HET.replace("\t1\t", "\t10\t"),
				TestFiles.lines(new File(args[7])).get(1 + 12));
		VCFCallCheck2.main(args);
		// Only the site at 30 lies within F, so F's depth-12 row counts one HET_HET.
		assertTrue(TestFiles.lines(new File(args[7])).contains("12\tSNP\tDEP\tID\tNGS\tSNPARRAY\t" + HET_HET + "\tF"));
	}

	@Test
	public void callCheckDebugListsEveryDepth() throws Exception {
		File out = new File(tmp.getRoot(), "check.tsv");
		// With --debug, a single block of 101 rows is written, and HET_HET shows as a bracketed
		// three-value list.
		VCFCallCheck.main(new String[] { "--ngsvcf", ngsVcf().getPath(), "--snparrayvcf", arrayVcf().getPath(),
				"--output", out.getPath(), "--debug" });
		List<String> rows = TestFiles.lines(out);
		assertEquals(1 + 101, rows.size());
		assertTrue(rows.get(1 + 12), rows.get(1 + 12).contains(" HET_HET=[1, 0, 0] "));
	}
}
