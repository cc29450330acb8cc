/*
 * Drives the four SVGen sub-commands BED, FASTA, FASTQ and NONN through main, with every file in a
 * temporary folder. The BED tests parse the written rows into chromosome, start, end, type, length
 * and an extra column, and check the counts and content of each row against the reference. The
 * FASTA test writes a BED by hand and compares the FASTA printed to stdout with sequences rebuilt
 * from substrings. The FASTQ test checks read lengths and where reads come from, and the NONN test
 * checks the runs between N blocks. One Random seeded with 11 is shared by every helper, so each
 * test draws the same bases on every run.
 */
package jp.ac.solsano.megabank.tools.svgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The four sub-commands, through SVGen.main. */
public class SVGenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Random random = new Random(11);

	/** chr1: 3000 bases with N at 1000-1199; chr2: 2000 bases */
	private Map<String, String> sequences() {
		// 3000 random bases, then the 200 bases at 1000 to 1199 replaced one by one with N through
		// the '.' pattern.
		String chr1 = TestFiles.randomBases(random, 3000);
		chr1 = chr1.substring(0, 1000) + chr1.substring(1000, 1200).replaceAll(".", "N") + chr1.substring(1200);
		return TestFiles.sequences("chr1", chr1, "chr2", TestFiles.randomBases(random, 2000));
	}

	/** BED options: every SV count starts at 0, since the options stay set between runs */
	private List<String[]> bed(File fasta, String... options) throws Exception {
		// The zero counts and rate come first and the test's own options are appended after them,
		// so a flag the test passes follows its zero in the arguments.
		File bed = new File(tmp.getRoot(), "sv.bed");
		List<String> args = new ArrayList<String>();
		for (String a : new String[] { "BED", "--fasta", fasta.getPath(), "--bed", bed.getPath(), "--invnum",
				"0", "--insnum", "0", "--delnum", "0", "--dupnum", "0", "--tranum", "0", "--snprate", "0" }) {
			args.add(a);
		}
		for (String a : options) {
			args.add(a);
		}
		SVGen.main(args.toArray(new String[0]));
		List<String[]> rows = new ArrayList<String[]>();
		// Fields as the tests use them: 0 chromosome, 1 start, 2 end, 3 type, 4 length, 5 bases,
		// alleles or a repeat count.
		for (String line : TestFiles.lines(bed)) {
			rows.add(line.split("\t"));
		}
		return rows;
	}

	/** the FASTA written to stdout, as name to sequence */
	private Map<String, String> fasta(final File fasta, final File bed) throws Exception {
		String out = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() {
				SVGen.main(new String[] { "FASTA", "--fasta", fasta.getPath(), "--bed", bed.getPath() });
			}
		});
		Map<String, String> seqs = new LinkedHashMap<String, String>();
		// Lines before the first header are dropped, and the sequence lines under each header are
		// joined into one string.
		String name = null;
		for (String line : out.split("\n")) {
			if (line.startsWith(">")) {
				name = line.substring(1);
				seqs.put(name, "");
			} else if (name != null) {
				seqs.put(name, seqs.get(name) + line);
			}
		}
		return seqs;
	}

	private static int count(List<String[]> rows, String type) {
		int n = 0;
		for (String[] row : rows) {
			n += row[3].equals(type) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bedDrawsEachType() throws Exception {
		Map<String, String> seqs = sequences();
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), seqs);
		// Twelve deletions with mean length 50 and deviation 10, two each of INV, INS and DUP, one
		// TRA, and a fixed seed so the draw repeats.
		List<String[]> rows = bed(fasta, "--dellen", "50", "--delnum", "12", "--deldev", "10", "--invlen", "40",
				"--invnum", "2", "--inslen", "30", "--insnum", "2", "--duplen", "20", "--dupnum", "2", "--duprep",
				"2", "--tralen", "100", "--tranum", "1", "--snprate", "500", "--seed", "7");
		assertEquals(12, count(rows, "DEL"));
		assertEquals(2, count(rows, "INV"));
		assertEquals(2, count(rows, "INS"));
		assertEquals(2, count(rows, "DUP"));
		assertEquals(1, count(rows, "TRA"));
		// 3000 + 2000 = 5000 reference bases at one SNP per 500 bases gives 10 SNP rows.
		assertEquals(5000 / 500, count(rows, "SNP"));
		int delSum = 0;
		for (String[] row : rows) {
			String seq = seqs.get(row[0]);
			int start = Integer.parseInt(row[1]);
			int end = Integer.parseInt(row[2]);
			if (row[3].equals("DEL")) {
				// A DEL row carries the deleted reference bases from start up to end, exclusive.
				assertEquals(seq.substring(start, end), row[5]);
				// each length is drawn around the mean, not around the last length
				int length = Integer.parseInt(row[4]);
				// Mean 50 plus or minus four deviations of 10 gives the open range 10 to 90.
				assertTrue(row[4], length > 50 - 4 * 10 && length < 50 + 4 * 10);
				delSum += length;
			} else if (row[3].equals("SNP")) {
				assertEquals(seq.charAt(start), row[5].charAt(0));
				// The alleles are a REF:ALT pair of two different uppercase bases, with REF equal
				// to the reference base at start.
				assertTrue(row[5], row[5].matches("[ACGT]:[ACGT]") && row[5].charAt(0) != row[5].charAt(2));
			}
		}
		// The average of the twelve lengths must lie within 10 of the mean, 50.
		assertEquals(50, delSum / 12.0, 10);
	}

	@Test
	public void bedDrawsOneSnpPer10000BasesByDefault() throws Exception {
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("s1",
				TestFiles.randomBases(random, 20000)));
		File bed = new File(tmp.getRoot(), "sv.bed");
		// With no count options, the 20000 bases at the default rate give two rows.
		assertEquals(0, TestFiles.java(null, SVGen.class, "BED", "--fasta", fasta.getPath(), "--bed", bed.getPath()));
		assertEquals(2, TestFiles.lines(bed).size());
	}

	@Test
	public void bedDrawsAnInsAtASequenceStart() throws Exception {
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("s1",
				TestFiles.randomBases(random, 50), "s2", TestFiles.randomBases(random, 50)));
		// Two 50-base sequences take ten one-base insertions, with the seed fixed; exactly one row
		// starting at 0 shows that an insertion can be drawn at a sequence start.
		List<String[]> rows = bed(fasta, "--inslen", "1", "--insnum", "10", "--seed", "6", "--retry", "1000");
		assertEquals(10, count(rows, "INS"));
		int atStart = 0;
		for (String[] row : rows) {
			atStart += row[1].equals("0") ? 1 : 0;
		}
		assertEquals(1, atStart);
	}

	@Test
	public void fastaAppliesTheBedInFastaOrder() throws Exception {
		// chrZ comes first in the FASTA but sorts after chr2
		String z = TestFiles.randomBases(random, 1500);
		String c2 = TestFiles.randomBases(random, 1000);
		File ref = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("chrZ", z, "chr2", c2));
		// Any base other than the one at position 30, so the SNP always changes it.
		char alt = z.charAt(30) == 'G' ? 'C' : 'G';
		// The rows mix chromosomes and positions, a TRA row swaps chrZ 1400 to 1500 with chr2 900
		// to 1000, and the file ends in a blank line.
		File bed = TestFiles.write(tmp.newFile("sv.bed"), "chrZ\t0\t0\tINS\t2\tTT\n"
				+ "chr2\t5\t10\tINV\t5\t*\n" + "chr2\t50\t54\tDUP\t4\t2\n"
				+ "chr2\t100\t110\tDEL\t10\t*\n" + "chrZ\t10\t20\tDEL\t10\t*\n" + "chrZ\t30\t30\tSNP\t1\t"
				+ z.charAt(30) + ":" + alt + "\n" + "chrZ\t40\t40\tINS\t3\tGGG\n"
				+ "chrZ\t1400\t1500\tTRA\t100\tchr2:900:1000\n\n");
		Map<String, String> out = fasta(ref, bed);
		// On chrZ: TT inserted at 0, then bases 0 to 10, 10 to 20 deleted, 20 to 30, the SNP at
		// 30, 31 to 40, GGG inserted at 40, 40 to 1400, and chr2's tail from 900 in place of 1400
		// to 1500.
		assertEquals("TT" + z.substring(0, 10) + z.substring(20, 30) + alt + z.substring(31, 40) + "GGG"
				+ z.substring(40, 1400) + c2.substring(900), out.get("chrZ"));
		String dup = c2.substring(50, 54);
		// On chr2: 5 to 10 is reverse-complemented, the four bases at 50 to 54 appear three times
		// for a repeat count of 2, 100 to 110 is deleted, and chrZ's tail from 1400 replaces 900
		// to 1000.
		assertEquals(c2.substring(0, 5) + TestFiles.reverseComplement(c2.substring(5, 10)) + c2.substring(10, 50)
				+ dup + dup + dup + c2.substring(54, 100) + c2.substring(110, 900) + z.substring(1400),
				out.get("chr2"));
	}

	@Test
	public void fastqReadsComeFromTheReference() throws Exception {
		Map<String, String> seqs = sequences();
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), seqs);
		File dir = tmp.newFolder("fq");
		SVGen.main(new String[] { "FASTQ", "--fasta", fasta.getPath(), "--readlen", "50", "--templatelen", "200",
				"--templatedev", "20", "--depth", "2", "--save_dir", dir.getPath(), "--prefix", "p", "--seed", "3" });
		// 5000 bases at depth 2 over pairs of two 50-base reads gives 5000 * 2 / 100 = 100 pairs
		// per side.
		int pairs = 5000 * 2 / 100;
		int reversed = 0;
		for (String side : new String[] { "p_1.fastq", "p_2.fastq" }) {
			List<String> lines = TestFiles.lines(new File(dir, side));
			assertEquals(pairs * 4, lines.size());
			for (int i = 0; i < lines.size(); i += 4) {
				String name = lines.get(i);
				// Names start with "@SVGEN_" and hold the chromosome up to the first ':'.
				String chr = name.substring("@SVGEN_".length(), name.indexOf(':'));
				String read = lines.get(i + 1);
				assertEquals(50, read.length());
				assertTrue(name, seqs.get(chr).contains(read)
						|| seqs.get(chr).contains(TestFiles.reverseComplement(read)));
				// "_St-_" marks a reverse-strand read; the test expects some reads of each strand
				// among all 200.
				reversed += name.contains("_St-_") ? 1 : 0;
			}
		}
		assertTrue(reversed > 0 && reversed < 2 * pairs);
	}

	@Test
	public void nonnListsTheRunsAroundN() throws Exception {
		final File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), sequences());
		String out = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() {
				SVGen.main(new String[] { "NONN", "--fasta", fasta.getPath() });
			}
		});
		// Each non-N run appears as chromosome, start, end (exclusive) and length: chr1 splits at
		// its N block into 0 to 1000 and 1200 to 3000.
		assertEquals("chr1\t0\t1000\t1000\nchr1\t1200\t3000\t1800\nchr2\t0\t2000\t2000\n", out);
	}

	@Test
	public void lowercaseAndNReference() throws Exception {
		// The whole reference is lowercase, with ten 'n' bases at 500 to 509.
		String chr1 = TestFiles.randomBases(random, 2000).toLowerCase();
		chr1 = chr1.substring(0, 500) + "nnnnnnnnnn" + chr1.substring(510);
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("chr1", chr1));
		List<String[]> rows = bed(fasta, "--snprate", "100", "--seed", "9");
		// 2000 bases at one SNP per 100 bases gives 20 rows.
		assertEquals(20, rows.size());
		for (String[] row : rows) {
			// The REF allele keeps the lowercase reference base, while ALT is an uppercase base
			// that differs from it.
			assertTrue(row[5], row[5].matches("[acgt]:[ACGT]")
					&& Character.toUpperCase(row[5].charAt(0)) != row[5].charAt(2));
		}
		String out = fasta(fasta, new File(tmp.getRoot(), "sv.bed")).get("chr1");
		assertEquals(2000, out.length());
		assertEquals("nnnnnnnnnn", out.substring(500, 510));
		int changed = 0;
		for (int i = 0; i < 2000; i++) {
			changed += out.charAt(i) != chr1.charAt(i) ? 1 : 0;
		}
		// Length is unchanged and exactly 20 bases differ, so the 20 SNPs fall on 20 distinct
		// positions outside the n run.
		assertEquals(20, changed);
	}
}
