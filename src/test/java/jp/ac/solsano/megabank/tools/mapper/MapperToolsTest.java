/*
 * Runs MapAll, Matrix2Fastq, ChooseSoftClip and BQReCab_B end to end on generated inputs in a
 * temporary folder, and checks the files they leave. bowtie and bwa are passed by bare name, so
 * they are looked up on the PATH. BQReCab_B reads a table that the test first fills through aln3
 * and writes out with pushData.
 */
package jp.ac.solsano.megabank.tools.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.ac.solsano.megabank.TestFiles;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_b.BQReCab_B;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Const;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Fragment_p;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.aln3.aln3;
import jp.ac.solsano.megabank.tools.motif.Matrix2Fastq;
import jp.ac.solsano.megabank.tools.simulator.SimpleFastqGenerator;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MapAll and Matrix2Fastq --map with the real aligners, ChooseSoftClip and BQReCab_B. */
public class MapperToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The seed 21 fixes the references, the simulated reads and the random bases of the hand-built
	 * records.
	 */
	private final Random random = new Random(21);

	/**
	 * Loads every record of a SAM or BAM into memory and closes the reader before returning.
	 */
	private List<SAMRecord> records(File sam) {
		List<SAMRecord> records = new ArrayList<SAMRecord>();
		SAMFileReader reader = new SAMFileReader(sam);
		for (SAMRecord record : reader) {
			records.add(record);
		}
		reader.close();
		return records;
	}

	/**
	 * Counts the records whose unmapped flag is clear.
	 */
	private static int mapped(List<SAMRecord> records) {
		int n = 0;
		for (SAMRecord record : records) {
			n += record.getReadUnmappedFlag() ? 0 : 1;
		}
		return n;
	}

	@Test
	public void mapAllRunsBowtieInItsThreeModes() throws Exception {
		// Two random 5000-base sequences; writeFasta also writes ref.fa.fai and ref.dict.
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("s1",
				TestFiles.randomBases(random, 5000), "s2", TestFiles.randomBases(random, 5000)));
		File fastq = new File(tmp.getRoot(), "reads.fq");
		SimpleFastqGenerator.main(new String[] { fasta.getPath(), fastq.getPath(), "--seq_length", "50",
				"--fastq_count", "150" });
		String prefix = new File(tmp.getRoot(), "out").getPath();
		String stats = TestFiles.stdoutOf(() -> MapAll.main(new String[] { "--bowtiepath", "bowtie", fasta.getPath(),
				fastq.getPath(), prefix }));
		assertTrue(stats, stats.contains("Now calculate bam info. [" + prefix + "_bowtie_original.sorted.bam]\n"
				+ "s1 length=\t5000\tAligned= 150\tUnaligned= 0\ns2 length=\t5000\tAligned= 150\tUnaligned= 0\n"));
		for (String mode : new String[] { "original", "best", "best_all" }) {
			File bam = new File(prefix + "_bowtie_" + mode + ".sorted.bam");
			// Each mode must leave a sorted BAM and its .bai, and its intermediate .sam must no
			// longer exist.
			assertTrue(new File(prefix + "_bowtie_" + mode + ".sorted.bai").exists());
			assertFalse(new File(prefix + "_bowtie_" + mode + ".sam").exists());
			List<SAMRecord> records = records(bam);
			// The stats report 150 reads aligned on each of s1 and s2, 300 in all, so each mode
			// must map more than 270.
			assertTrue(mode, mapped(records) > 0.9 * 300);
		}
	}

	@Test
	public void matrix2FastqSamplesAndMapsWithBwa() throws Exception {
		String ref = TestFiles.randomBases(random, 3000);
		// The motif is the 30 bases at 0-based 1000..1029, which are 1-based 1001..1030.
		String motif = ref.substring(1000, 1030);
		StringBuilder matrix = new StringBuilder();
		// Builds one matrix row per letter: the letter, then a tab and 9 where the motif has that
		// letter and 0 elsewhere. Every column therefore has weight on one letter only.
		for (char letter : "ACGT".toCharArray()) {
			matrix.append(letter);
			for (char base : motif.toCharArray()) {
				matrix.append('\t').append(base == letter ? "9" : "0");
			}
			matrix.append('\n');
		}
		File matrixFile = TestFiles.write(tmp.newFile("m.txt"), matrix.toString());
		File fastq = new File(tmp.getRoot(), "m.fq");
		// the reads are mapped against bp.fa in the working directory
		File bp = TestFiles.writeFasta(new File("bp.fa"), TestFiles.sequences("bp", ref));
		String out = new File(tmp.getRoot(), "mapped").getPath();
		try {
			Matrix2Fastq.main(new String[] { matrixFile.getPath(), fastq.getPath(), "--prefix", "mm", "--num", "20",
					"--delProb", "0", "--insProb", "0", "--map", "bwa", "--bwapath", "bwa", "--dir", out });
		} finally {
			// Removes bp.fa, its .fai and the bwa index files made beside it, even when the run
			// fails.
			for (String suffix : new String[] { "", ".fai", ".amb", ".ann", ".bwt", ".pac", ".sa" }) {
				new File(bp.getPath() + suffix).delete();
			}
		}
		List<String> lines = TestFiles.lines(fastq);
		assertEquals(80, lines.size());
		assertEquals("@mm::19::D0I0", lines.get(76));
		assertEquals(motif, lines.get(77));
		List<SAMRecord> records = records(new File(out + ".sorted.bam"));
		assertEquals(20, mapped(records));
		// The motif taken from 0-based 1000 is expected to align at 1-based 1001.
		assertEquals(1001, records.get(0).getAlignmentStart());
	}

	@Test
	public void matrix2FastqDrawsAnyLetterWhereAllWeightsAreZeroAndFailsWithoutTheMatrix() throws Exception {
		// The first column has weight only on A; the second column is all zero. There the test
		// accepts A or C, the two letters the matrix lists.
		File matrix = TestFiles.write(tmp.newFile("z.txt"), "A\t1\t0\nC\t0\t0\n");
		File fastq = new File(tmp.getRoot(), "z.fq");
		Matrix2Fastq.main(new String[] { matrix.getPath(), fastq.getPath(), "--num", "20", "--delProb", "0",
				"--insProb", "0" });
		List<String> lines = TestFiles.lines(fastq);
		assertEquals(80, lines.size());
		assertTrue(lines.get(1), lines.get(1).matches("A[AC]"));
		// Runs in a separate JVM so the exit status can be read; a missing matrix file is expected
		// to end with status 1.
		assertEquals(1, TestFiles.java(null, Matrix2Fastq.class, new File(tmp.getRoot(), "none.txt").getPath(),
				fastq.getPath()));
	}

	private SAMRecord record(SAMFileHeader header, String name, int start, String cigar) {
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceName("chr1");
		record.setAlignmentStart(start);
		record.setCigarString(cigar);
		record.setMappingQuality(30);
		record.setReadString(TestFiles.randomBases(random, 20));
		record.setBaseQualityString("IIIIIIIIIIIIIIIIIIII");
		return record;
	}

	@Test
	public void chooseSoftClipKeepsTheClippedReadsOfTheRegion() throws Exception {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 5000));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		SAMFileWriterFactory factory = new SAMFileWriterFactory();
		factory.setCreateIndex(true);
		File in = new File(tmp.getRoot(), "in.sorted.bam");
		// presorted true, so the records must be added in start order: 100, 110, 120, 130
		// (unmapped), 140 and 3000. Building the index needs the coordinate sort order set on the
		// header.
		SAMFileWriter writer = factory.makeBAMWriter(header, true, in);
		writer.addAlignment(record(header, "clip5", 100, "5S15M"));
		writer.addAlignment(record(header, "plain", 110, "20M"));
		writer.addAlignment(record(header, "clip2", 120, "18M2S"));
		SAMRecord unmapped = record(header, "unmapped", 130, "*");
		unmapped.setReadUnmappedFlag(true);
		writer.addAlignment(unmapped);
		writer.addAlignment(record(header, "clip8", 140, "8S12M"));
		writer.addAlignment(record(header, "farclip", 3000, "6S14M"));
		writer.close();
		File out = new File(tmp.getRoot(), "out.bam");
		ChooseSoftClip.main(new String[] { "--chr", "chr1", "--start", "1", "--end", "1000", "--minsize", "3",
				in.getPath(), out.getPath() });
		List<String> names = new ArrayList<String>();
		for (SAMRecord record : records(out)) {
			names.add(record.getReadName());
		}
		// Within chr1:1-1000 with minsize 3, only the reads with 5S and 8S clips remain. The read
		// clipped by 2S is too short, plain has no clip, the unmapped read is dropped and farclip
		// lies outside the region.
		assertEquals(java.util.Arrays.asList("clip5", "clip8"), names);
		// BED start 114 is base 115, one after the last base of clip5
		File bed = TestFiles.write(tmp.newFile("r.bed"), "chr1\t114\t1000\n");
		// The second run writes to the same out.bam, and only its records are read back.
		ChooseSoftClip.main(new String[] { "--bedfile", bed.getPath(), "--minsize", "3", in.getPath(), out.getPath() });
		List<SAMRecord> kept = records(out);
		assertEquals(1, kept.size());
		assertEquals("clip8", kept.get(0).getReadName());
	}

	/** aligned twice in sequencing order, once with the reference base at cycle c changed */
	private static void align(aln3 table, String seq, String qual, int c) {
		// Pass 0 matches the reference at every cycle. Pass 1 changes the reference at cycle c to
		// C, or to A when the base is A, so that cycle ends with one mismatch in two.
		for (int pass = 0; pass < 2; pass++) {
			Fragment_p f = new Fragment_p();
			for (int i = 0; i < seq.length(); i++) {
				f.appendSeq(seq.charAt(i));
				f.appendRef(pass == 1 && i == c ? (seq.charAt(i) == 'A' ? 'C' : 'A') : seq.charAt(i));
				f.appendQual(qual.charAt(i));
				f.appendSNP('0');
			}
			table.TableCoordinator(f);
		}
	}

	private File readsSam() throws Exception {
		File sam = new File(tmp.getRoot(), "in.sam");
		TestFiles.write(sam, "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:1000\n"
				+ "f1\t0\tchr1\t10\t30\t10M\t*\t0\t0\tACGTACGTAC\tABCDEFGHIJ\tNM:i:0\n"
				+ "r1\t16\tchr1\t20\t30\t10M\t*\t0\t0\tTTGGCCAATT\tABCDEFGHIJ\n");
		return sam;
	}

	@Test
	public void bqReCabRewritesTheQualityOfTheMismatchedCell() throws Exception {
		// Sets the static read length to 10, the length of both reads, before the aln3 table is
		// created.
		Const.ReadLength = 10;
		aln3 table = new aln3();
		align(table, "ACGTACGTAC", "ABCDEFGHIJ", 5);
		// r1 in sequencing order
		align(table, "AATTGGCCAA", "JIHGFEDCBA", 3);
		String prefix = new File(tmp.getRoot(), "t").getPath();
		// Writes the table under this prefix, which BQReCab_B then reads back through -t.
		table.pushData(prefix);
		File in = readsSam();
		File out = new File(tmp.getRoot(), "out.sam");
		BQReCab_B.main(new String[] { "-i", in.getPath(), "-t", prefix, "-l", "10", "-o", out.getPath() });
		List<SAMRecord> rewritten = records(out);
		assertEquals(2, rewritten.size());
		// one mismatch in two: Phred 3
		assertEquals("ABCDE$GHIJ", rewritten.get(0).getBaseQualityString());
		// The optional tags of f1 are kept; NM:i:0 is still the twelfth column.
		assertEquals("NM:i:0", rewritten.get(0).getSAMString().trim().split("\t")[11]);
		// Cycle 3 of the reverse read is index 10 - 1 - 3 = 6 in stored order, so its G becomes $,
		// the character for Phred 3 (33 + 3).
		assertEquals("ABCDEF$HIJ", rewritten.get(1).getBaseQualityString());
		// a missing table writes nothing
		File none = new File(tmp.getRoot(), "none.sam");
		BQReCab_B.main(new String[] { "-i", in.getPath(), "-t", prefix + "x", "-l", "10", "-o", none.getPath() });
		// With no table at prefix + x, no output file is created at all.
		assertFalse(none.exists());
	}
}
