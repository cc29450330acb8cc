package jp.ac.solsano.megabank.tools.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jp.ac.solsano.megabank.TestFiles;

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
			sb.append(depths[i]).append('\t').append(depths[i + 1]).append("\t.\tA\tG\t50\tPASS\tDP=9;DEP=")
					.append(dep).append(";DEP5=").append(dep - 1).append(";DEP10=").append(dep - 2)
					.append(";DEP15=").append(dep - 3).append(";DEP20=").append(dep - 4).append('\n');
		}
		File file = new File(dir, name);
		return name.endsWith(".gz") ? TestFiles.writeGz(file, sb.toString()) : TestFiles.write(file, sb.toString());
	}

	/** a.vcf, b.vcf.gz, c.vcf at chr1:100, chr1:200, chr2:50 */
	private File threeSamples() throws Exception {
		File dir = tmp.newFolder();
		vcf(dir, "a.vcf", "chr1", 100, 17, "chr1", 200, 5, "chr2", 50, 60);
		vcf(dir, "b.vcf.gz", "chr1", 100, 15, "chr1", 200, 8, "chr2", 50, 70);
		vcf(dir, "c.vcf", "chr1", 100, 44, "chr1", 200, 12, "chr2", 50, 55);
		return dir;
	}

	@Test
	public void depCounerOnPlainVcfs() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner.main(new String[] { "count", "--input", threeSamples().getPath(), "--output",
				out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(3, rows.size());
		// the .vcf.gz is not read: DEP 17 and 44
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t30.5\t13.5\t0\t0\t2\t0\t0\t29.5\t"));
	}

	@Test
	public void depCouner2MeanSdAndCounts() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner2.main(new String[] { "--input", threeSamples().getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t24.33\t13.22\t"));
		assertTrue(rows.get(2), rows.get(2).startsWith("chr2\t50\t61.67\t6.24\t0\t0\t0\t3\t2\t"));
	}

	@Test
	public void depthMergeAllAndOneChromosome() throws Exception {
		File dir = threeSamples();
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMerge.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(3, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("chr1\t200\t8.33\t2.87\t0\t2\t1\t0\t0\t"));
		VCFDepthMerge.main(new String[] { "--input", dir.getPath(), "--output", out.getPath(), "--chr", "chr2" });
		rows = TestFiles.lines(out);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("chr2\t50\t61.67\t"));
	}

	@Test
	public void depthMergeThreadAddsTheValues() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDepthMergeThread.main(new String[] { "--input", threeSamples().getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t17,15,44\t24.33\t"));
	}

	@Test
	public void depthMergeThread2WritesBgzf() throws Exception {
		File out = new File(tmp.getRoot(), "out.tsv.gz");
		VCFDepthMergeThread2.main(new String[] { "-i", threeSamples().getPath(), "-o", out.getPath(),
				"-c", "chr1", "-b" });
		List<String> rows = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				new FileInputStream(out)), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			rows.add(line);
		}
		reader.close();
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("chr1\t100\t25.33\t13.22\t0\t0\t3\t0\t0\t17,15,44\t"));
	}

	@Test
	public void dataCheckReportsAFileWithAMissingLine() throws Exception {
		final File dir = threeSamples();
		vcf(dir, "d.vcf", "chr1", 100, 1, "chr2", 50, 1);
		String report = TestFiles.stderrOf(new TestFiles.Run() {
			public void run() throws Exception {
				VCFDepthMergeDataCheck.main(new String[] { "-i", dir.getPath() });
			}
		});
		assertTrue(report, report.contains("ErrFILE:" + new File(dir, "d.vcf")));
		assertTrue(report, report.contains("chr1 : 1 chr2 : 1 "));
		assertEquals(1, report.split("ErrFILE").length - 1);
	}

	/** two files of the given number of lines at chr1:1… */
	private File longFiles(int lines) throws Exception {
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

	@Test
	public void depCouner2WithMoreBehindPositionsThanFiles() throws Exception {
		File dir = tmp.newFolder();
		vcf(dir, "a.vcf", "chr1", 1, 10, "chr1", 5, 50);
		vcf(dir, "b.vcf", "chr1", 1, 11, "chr1", 2, 12, "chr1", 3, 13, "chr1", 4, 14, "chr1", 5, 15);
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner2.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		List<String> rows = TestFiles.lines(out);
		assertEquals(5, rows.size());
		for (int i = 0; i < 5; i++) {
			assertTrue(rows.get(i), rows.get(i).startsWith("chr1\t" + (i + 1) + "\t"));
		}
		assertTrue(rows.get(4), rows.get(4).startsWith("chr1\t5\t32.50\t17.50\t"));
	}

	@Test
	public void depCouner2SkipsOnlyTheMissingFile() throws Exception {
		File dir = tmp.newFolder();
		vcf(dir, "a.vcf", "chr1", 1, 10, "chr1", 2, 20);
		vcf(dir, "b.vcf", "chr1", 2, 20);
		vcf(dir, "c.vcf", "chr1", 1, 30, "chr1", 2, 20);
		File out = new File(tmp.getRoot(), "out.tsv");
		VCFDEPCouner2.main(new String[] { "--input", dir.getPath(), "--output", out.getPath() });
		assertTrue(TestFiles.lines(out).get(0), TestFiles.lines(out).get(0).startsWith("chr1\t1\t20.00\t10.00\t0\t0\t2\t0\t0\t"));
	}

	@Test
	public void absentInfoKeyIsZero() {
		VCFRecordHeader record = new VCFRecordHeader("chr1\t5\t.\tA\tG\t50\tPASS\tDEP=7");
		assertEquals(7, record.getInfosplit(VCFRecordHeader.Depth.DEP));
		assertEquals(0, record.getInfosplit(VCFRecordHeader.Depth.DEP5));
	}
}
