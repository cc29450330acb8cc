/*
 * Writes small VCFs whose INFO carries DEP, DEP5, DEP10, DEP15 and DEP20, and runs the depth tools
 * over a folder of them. The tools are VCFDEPCouner, VCFDEPCouner2, VCFDepthMerge, the two
 * threaded merges and VCFDepthMergeDataCheck. Each output row starts with chromosome, position,
 * mean and standard deviation of DEP, then five counts, and most tests compare only a prefix.
 * threeSamples mixes plain and gzipped files at the same positions; longFiles builds long aligned
 * files for the threaded merges. The rest use files with gaps, so VCFDEPCouner2 has to step each
 * file forward to the next shared record. The standard deviations checked here divide by the
 * number of files: 17, 15 and 44 give mean 25.33 and deviation 13.22.
 */
package jp.ac.solsano.megabank.tools.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;
import net.sf.samtools.util.BlockCompressedInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFDepthToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HEADER = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

	/** depths: chr/pos/DEP triples; the other keys get DEP-1 … DEP-4 */
	private File vcf(File dir, String name, Object... depths) throws Exception {
		StringBuilder sb = new StringBuilder(HEADER);
		for (int i = 0; i < depths.length; i += 3) {
			int dep = (Integer) depths[i + 2];
			// Each triple gives one record with REF A, ALT G, QUAL 50 and PASS; a depth of 17
			// writes DEP=17;DEP5=16;DEP10=15;DEP15=14;DEP20=13.
			sb.append(depths[i]).append('\t').append(depths[i + 1]).append("\t.\tA\tG\t50\tPASS\tDP=9;DEP=")
					.append(dep).append(";DEP5=").append(dep - 1).append(";DEP10=").append(dep - 2)
					.append(";DEP15=").append(dep - 3).append(";DEP20=").append(dep - 4).append('\n');
		}
		File file = new File(dir, name);
		// A name ending in .gz is written gzip-compressed, otherwise as plain text.
		return name.endsWith(".gz") ? TestFiles.writeGz(file, sb.toString()) : TestFiles.write(file, sb.toString());
	}

	/** a.vcf, b.vcf.gz, c.vcf at chr1:100, chr1:200, chr10:7, chr2:50 */
	private File threeSamples() throws Exception {
		File dir = tmp.newFolder();
		// The files run chr1, chr1, chr10, chr2, with chr10 before chr2, and all three files share
		// the same positions.
		vcf(dir, "a.vcf", "chr1", 100, 17, "chr1", 200, 5, "chr10", 7, 9, "chr2", 50, 60);
		vcf(dir, "b.vcf.gz", "chr1", 100, 15, "chr1", 200, 8, "chr10", 7, 9, "chr2", 50, 70);
		vcf(dir, "c.vcf", "chr1", 100, 44, "chr1", 200, 12, "chr10", 7, 9, "chr2", 50, 55);
		return dir;
	}

	/** VCFDEPCouner2 over dir: chr, pos and the DEP columns of each row, joined by spaces */
	private List<String> depCouner2(File dir) throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner2.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		List<String> rows = new ArrayList<String>();
		for (String row : TestFiles.lines(out)) {
			// Keeps chromosome, position, mean, deviation and the five counts, and drops the
			// columns after them.
			rows.add(String.join(" ", Arrays.copyOf(row.split("\t"), 9)));
		}
		return rows;
	}

	@Test
	public void depCounerOnPlainVcfs() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner.main(new String[] { "count", "--input", threeSamples().getPath(), "--output",
				out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(4, rows.size());
		// the .vcf.gz is not read: DEP 17 and 44
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t30.5\t13.5\t0\t0\t2\t0\t0\t29.5\t"));
	}

	@Test
	public void depCouner2MeanSdAndCounts() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner2.main(new String[] { "--input", threeSamples().getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(4, rows.size());
		// 24.33 and 13.22 are the mean and deviation of the DEP5 values 16, 14 and 43.
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t24.33\t13.22\t"));
		// 60, 70 and 55 give mean 61.67 and deviation 6.24.
		assertTrue(rows.get(3), rows.get(3).startsWith("chr2\t50\t61.67\t6.24\t0\t0\t0\t3\t2\t"));
	}

	@Test
	public void depthMergeAllAndOneChromosome() throws Exception {
		File dir = threeSamples();
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMerge.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(4, rows.size());
		// 5, 8 and 12 give mean 8.33 and deviation 2.87.
		assertTrue(rows.get(1), rows.get(1).startsWith("chr1\t200\t8.33\t2.87\t0\t2\t1\t0\t0\t"));
		// chr10 is not chr1
		VCFDepthMerge.main(new String[] { "--input", dir.getPath(), "--output", out.getPath(), "--chr", "chr1" });
		rows = TestFiles.lines(out);
		assertEquals(2, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("chr1\t200\t8.33\t"));
	}

	@Test
	public void depthMergeThreadAddsTheValues() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMergeThread.main(new String[] { "--input", threeSamples().getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(4, rows.size());
		// The tenth column lists the raw DEP values in file order, 17,15,44, including the gzipped
		// b.
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t17,15,44\t24.33\t"));
	}

	@Test
	public void depthMergeThread2WritesBgzf() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv.gz");
		// -c chr1 keeps the two chr1 rows, and -b makes the output BGZF, which
		// BlockCompressedInputStream validates and reads back line by line.
		VCFDepthMergeThread2.main(new String[] { "-i", threeSamples().getPath(), "-o", out.getPath(),
				"-c", "chr1", "-b" });
		assertTrue(BlockCompressedInputStream.isValidFile(new BufferedInputStream(new FileInputStream(out))));
		List<String> rows = new ArrayList<String>();
		BlockCompressedInputStream reader = new BlockCompressedInputStream(out);
		for (String line; (line = reader.readLine()) != null;) {
			rows.add(line);
		}
		reader.close();
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t17,15,44\t"));
	}

	@Test
	public void dataCheckReportsAFileWithAnotherChromosome() throws Exception {
		final File dir = tmp.newFolder();
		// a has chr1 twice and chr3 three times; b has chr1 twice, one chr2 and chr3 twice.
		vcf(dir, "a.vcf", "chr1", 1, 1, "chr1", 2, 1, "chr3", 1, 1, "chr3", 2, 1, "chr3", 3, 1);
		vcf(dir, "b.vcf", "chr1", 1, 1, "chr1", 2, 1, "chr2", 1, 1, "chr3", 1, 1, "chr3", 2, 1);
		String report = TestFiles.stderrOf(new TestFiles.Run() {
			public void run() throws Exception {
				VCFDepthMergeDataCheck.main(new String[] { "-i", dir.getPath() });
			}
		});
		// The report on stderr names a as the standard file with chr2 counted as 0, and flags b
		// with its own counts.
		assertTrue(report, report.contains("Standard File :" + new File(dir, "a.vcf") + "\nchr1 : 2 chr2 : 0 chr3 : 3 "));
		assertTrue(report, report.contains("ErrFILE:" + new File(dir, "b.vcf") + "\nchr1 : 2 chr2 : 1 chr3 : 2 "));
	}

	/** two files of the given number of lines at chr1:1… */
	private File longFiles(int lines) throws Exception {
		// Positions 1 to the given count, all on chr1 and all at depth 20, identical in both
		// files.
		File dir = tmp.newFolder();
		Object[] depths = new Object[lines * 3];
		for (int i = 0; i < lines; i++) {
			depths[i * 3] = "chr1";
			depths[i * 3 + 1] = i + 1;
			depths[i * 3 + 2] = 20;
		}
		vcf(dir, "a.vcf", depths);
		vcf(dir, "b.vcf", depths);
		return dir;
	}

	@Test(timeout = 30000)
	public void depthMergeThreadFinishesWhenAProducerWaitsOnItsLastLine() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		// The timeout turns a hang on the final line into a failure, and every one of the 3001
		// positions must be written.
		VCFDepthMergeThread.main(new String[] { "--input", longFiles(3001).getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(3001, rows.size());
		assertTrue(rows.get(3000).startsWith("chr1\t3001\t20.00\t"));
	}

	@Test(timeout = 30000)
	public void depthMergeThread2FinishesWhenAProducerWaitsOnItsLastLine() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMergeThread2.main(new String[] { "-i", longFiles(1501).getPath(), "-o", out.getPath(),
				"-c", "chr1", "-t", "2" });
		List<String> rows = TestFiles.lines(out);
		assertEquals(1501, rows.size());
		assertTrue(rows.get(1500).startsWith("chr1\t1501\t20.00\t"));
	}

	@Test(timeout = 30000)
	public void depthMergeThreadsEndWithTheShortestFile() throws Exception {
		File dir = longFiles(3100);
		// Overwriting b with two records makes it the shorter file, so each merge stops after two
		// rows.
		vcf(dir, "b.vcf", "chr1", 1, 20, "chr1", 2, 20);
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMergeThread.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		assertEquals(2, TestFiles.lines(out).size());
		VCFDepthMergeThread2.main(new String[] { "-i", dir.getPath(), "-o", out.getPath(), "-c", "chr1" });
		assertEquals(2, TestFiles.lines(out).size());
		// both files in one thread
		VCFDepthMergeThread2.main(new String[] { "-i", dir.getPath(), "-o", out.getPath(), "-c", "chr1", "-t", "2" });
		assertEquals(2, TestFiles.lines(out).size());
	}

	@Test(timeout = 60000)
	public void depthMergeThreadsEndOnAFileCutShort() throws Exception {
		File dir = longFiles(8000);
		// The gzip copy of b is cut to half its bytes and the plain b removed, so b now breaks off
		// partway through.
		byte[] gz = java.nio.file.Files.readAllBytes(TestFiles.writeGz(new File(dir, "b.vcf.gz"),
				String.join("\n", TestFiles.lines(new File(dir, "b.vcf"))) + "\n").toPath());
		java.nio.file.Files.write(new File(dir, "b.vcf.gz").toPath(), Arrays.copyOf(gz, gz.length / 2));
		new File(dir, "b.vcf").delete();
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMergeThread.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		int rows = TestFiles.lines(out).size();
		// Some rows are written before the cut, but not all 8000.
		assertTrue(String.valueOf(rows), rows > 0 && rows < 8000);
		VCFDepthMergeThread2.main(new String[] { "-i", dir.getPath(), "-o", out.getPath(), "-c", "chr1" });
		// VCFDepthMergeThread2 must stop at the same row count as VCFDepthMergeThread.
		assertEquals(rows, TestFiles.lines(out).size());
	}

	@Test
	public void depthSumsOfSquaresPastTheIntRange() throws Exception {
		File dir = tmp.newFolder();
		// 40000 squared is 1.6e9, and two of them add to 3.2e9, beyond Integer.MAX_VALUE.
		vcf(dir, "a.vcf", "chr1", 1, 40000);
		vcf(dir, "b.vcf", "chr1", 1, 40000);
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMerge.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		assertTrue(TestFiles.lines(out).get(0), TestFiles.lines(out).get(0).startsWith("chr1\t1\t40000.00\t0.00\t"));
		assertEquals(Arrays.asList("chr1 1 40000.00 0.00 0 0 0 2 2"), depCouner2(dir));
	}

	@Test
	public void depCounersNeedAFolder() throws Exception {
		// An existing plain file as --input must make both tools throw FileNotFoundException.
		File file = tmp.newFile("x.vcf");
		try {
			VCFDEPCouner.main(new String[] { "count", "--input", file.getPath() });
			fail();
		} catch (java.io.FileNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("is not a folder"));
		}
		try {
			VCFDEPCouner2.main(new String[] { "--input", file.getPath() });
			fail();
		} catch (java.io.FileNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("is not a folder"));
		}
	}

	@Test
	public void depCouner2CollectsBehindRowsInOrder() throws Exception {
		File dir = tmp.newFolder();
		// Each file lacks some positions, yet every position from 1 to 5 is reported once and in
		// order: 10, 12 and 14 give mean 12 and deviation 1.63.
		vcf(dir, "a.vcf", "chr1", 1, 10, "chr1", 5, 50);
		vcf(dir, "b.vcf", "chr1", 1, 12, "chr1", 2, 20, "chr1", 4, 40, "chr1", 5, 52);
		vcf(dir, "c.vcf", "chr1", 1, 14, "chr1", 3, 30, "chr1", 5, 54);
		assertEquals(Arrays.asList("chr1 1 12.00 1.63 0 0 3 0 0", "chr1 2 20.00 0.00 0 0 1 0 0",
				"chr1 3 30.00 0.00 0 0 1 0 0", "chr1 4 40.00 0.00 0 0 1 0 0", "chr1 5 52.00 1.63 0 0 1 2 0"),
				depCouner2(dir));
	}

	@Test
	public void depCouner2SkipsAFileWithoutTheRecord() throws Exception {
		File dir = tmp.newFolder();
		// b lacks chr1:2 and a lacks chr2:2, so those rows come from a single file with deviation
		// 0.
		vcf(dir, "a.vcf", "chr1", 1, 10, "chr1", 2, 20, "chr1", 3, 30, "chr2", 1, 40);
		vcf(dir, "b.vcf", "chr1", 1, 12, "chr1", 3, 32, "chr2", 1, 42, "chr2", 2, 50);
		assertEquals(Arrays.asList("chr1 1 11.00 1.00 0 0 2 0 0", "chr1 2 20.00 0.00 0 0 1 0 0",
				"chr1 3 31.00 1.00 0 0 2 0 0", "chr2 1 41.00 1.00 0 0 2 0 0", "chr2 2 50.00 0.00 0 0 1 0 0"),
				depCouner2(dir));
	}

	@Test
	public void depCouner2TakesANewChromosomeAsAhead() throws Exception {
		File dir = tmp.newFolder();
		// b moves on to chr2 while a still has chr1:3, so chr1:3 is reported from a alone before
		// chr2 starts.
		vcf(dir, "a.vcf", "chr1", 1, 10, "chr1", 2, 20, "chr1", 3, 30, "chr2", 1, 40, "chr2", 2, 60);
		vcf(dir, "b.vcf", "chr1", 1, 12, "chr1", 2, 22, "chr2", 1, 42, "chr2", 2, 62);
		assertEquals(Arrays.asList("chr1 1 11.00 1.00 0 0 2 0 0", "chr1 2 21.00 1.00 0 0 2 0 0",
				"chr1 3 30.00 0.00 0 0 1 0 0", "chr2 1 41.00 1.00 0 0 2 0 0", "chr2 2 61.00 1.00 0 0 0 2 2"),
				depCouner2(dir));
	}
}
