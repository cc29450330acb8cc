/*
 * Runs Bed2SignalBedGraph and BedGraph2Dist on hand-written BED and bedGraph inputs in a temporary
 * folder. It calls main directly and checks the totals in the log, the names of the output files
 * and exact output rows read back as lines.
 */
package jp.ac.solsano.megabank.tools.bed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BedToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bed2SignalBedGraphWritesTenTracksScaledByTheTotals() throws Exception {
		// Three 1000-base regions: two on chr1 and one on chr2.
		final File nonn = TestFiles.write(tmp.newFile("nonn.bed"), "chr1\t0\t1000\nchr1\t2000\t3000\nchr2\t0\t1000\n");
		// r3 and r5 are the first records of the second region and of chr2; r6 lies after the last
		// chr1 region
		final File target = TestFiles.write(tmp.newFile("target.bed"), "chr1\t100\t149\tr1\t1\t+\n"
				+ "chr1\t500\t549\tr2\t1\t-\n" + "chr1\t2100\t2149\tr3\t1\t+\n" + "chr1\t2600\t2649\tr4\t2\t-\n"
				+ "chr1\t3500\t3549\tr6\t1\t+\n" + "chr2\t50\t99\tr5\t1\t+\n");
		final File control = TestFiles.write(tmp.newFile("control.bed"), "chr1\t120\t169\tc1\t1\t+\n"
				+ "chr1\t2200\t2249\tc2\t1\t-\n" + "chr2\t60\t109\tc3\t1\t-\n");
		final File out = tmp.newFolder("out");
		String log = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() throws Exception {
				Bed2SignalBedGraph.main(new String[] { "-b", target.getPath(), "-c", control.getPath(), "-n",
						nonn.getPath(), "-o", out.getPath(), "-p", "s", "-i", "50", "-t", "200" });
			}
		});
		// Each record counts end - start + 1 = 50 bases, so the six target records give 300 and
		// the three control records give 150.
		assertTrue(log, log.contains("totalTargetBases:300\n"));
		assertTrue(log, log.contains("totalControlBases:150\n"));
		// Each of the ten tracks is a file named prefix-track-interval.bedgraph, which here means
		// s-<track>-50.bedgraph.
		assertEquals(10, out.list().length);
		for (String track : new String[] { "target_escore", "control_escore", "target_escore_ws", "control_escore_ws",
				"iscore", "iscore_ws", "target_plus_score", "target_minus_score", "control_plus_score",
				"control_minus_score" }) {
			assertTrue(track, new File(out, "s-" + track + "-50.bedgraph").length() > 0);
		}
		// Each region is expected to split into two rows at start + 350: a 1.0 part and a 0.0
		// rest. This holds for the region at chr1:2000 and for chr2 as well; r6, which lies past
		// the last chr1 region, adds no row.
		assertEquals(Arrays.asList("chr1\t0\t350\t1.0", "chr1\t350\t1000\t0.0", "chr1\t2000\t2350\t1.0",
				"chr1\t2350\t3000\t0.0", "chr2\t0\t300\t1.0", "chr2\t300\t1000\t0.0"),
				TestFiles.lines(new File(out, "s-target_plus_score-50.bedgraph")));
		// r5 alone, scaled per million by the target total, plus the pseudocount
		String[] escore = TestFiles.lines(new File(out, "s-target_escore_ws-50.bedgraph")).get(8).split("\t");
		assertEquals("chr2 0 300", escore[0] + " " + escore[1] + " " + escore[2]);
		// 1000000 / 300 = 3333.333..., and adding 0.1 gives 3333.4333...; the delta 1e-9 allows
		// for rounding in the written text.
		assertEquals(1000000.0 / 300 + 0.1, Double.parseDouble(escore[3]), 1e-9);
	}

	@Test
	public void bedGraph2DistPassesSignalLeftOnTheFirstChromosome() throws Exception {
		// Two regions at the same coordinates on chr1 and on chr2. Both signal files hold the same
		// rows, so their two column groups in reg.dist match.
		File regions = TestFiles.write(tmp.newFile("reg.bed"), "chr1\t1000\t1100\tr1\t1\t+\nchr2\t1000\t1100\tr2\t1\t+\n");
		String signal = "chr1\t0\t2000\t1\nchr1\t5000\t6000\t3\nchr2\t0\t2000\t5\n";
		File sig1 = TestFiles.write(tmp.newFile("sig1.bedgraph"), signal);
		File sig2 = TestFiles.write(tmp.newFile("sig2.bedgraph"), signal);
		File out = tmp.newFolder("out");
		BedGraph2Dist.main(new String[] { "-b", regions.getPath(), "-o", out.getPath(), "-i", "100", "-rf", "200",
				"-re", "200", sig1.getPath(), sig2.getPath() });
		// Columns are position, sum, region count and mean. Every bin from -200 to 100 adds chr1's
		// 1 and chr2's 5, giving 6.0 over 2 regions with a mean of 3.0. The chr1 row at 5000..6000
		// contributes to no bin.
		assertEquals(Arrays.asList("-200\t6.0\t2\t3.0", "-100\t6.0\t2\t3.0", "0\t6.0\t2\t3.0", "100\t6.0\t2\t3.0"),
				TestFiles.lines(new File(out, "regsig1_coding.dist")));
		// After pos, each signal file adds a _coding and an _all column, in argument order, named
		// after the file without its extension.
		assertEquals("pos\tsig1_coding\tsig1_all\tsig2_coding\tsig2_all", TestFiles.lines(new File(out, "reg.dist")).get(0));
	}

	@Test
	public void bedGraph2DistKeepsStandardOutputWhenTheOutputFolderIsMissing() throws Exception {
		final File regions = TestFiles.write(tmp.newFile("reg.bed"), "chr1\t1000\t1100\tr1\t1\t+\n");
		final File sig = TestFiles.write(tmp.newFile("sig.bedgraph"), "chr1\t0\t2000\t1\n");
		// This folder is never created. The test expects the profile rows on standard output
		// together with the message naming reg.dist inside the missing folder.
		final File out = new File(tmp.getRoot(), "missing");
		String log = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() throws Exception {
				BedGraph2Dist.main(new String[] { "-b", regions.getPath(), "-o", out.getPath(), "-i", "100", "-rf",
						"100", "-re", "100", sig.getPath() });
			}
		});
		assertTrue(log, log.contains("0\t1.0\t1\t1.0\n"));
		assertTrue(log, log.contains("Now writing to " + out.getPath() + File.separator + "reg.dist"));
	}

	@Test
	public void bedGraph2DistProfilesPerAnnotation() throws Exception {
		// Zero-length regions: g1 on plus, g2 on minus, and g3 with score 0. g3 is expected in the
		// _other file and the other two in _coding.
		File regions = TestFiles.write(tmp.newFile("regions.bed"), "chr1\t1000\t1000\tg1\t1\t+\n"
				+ "chr1\t3000\t3000\tg2\t1\t-\n" + "chr1\t5000\t5000\tg3\t0\t+\n");
		File signal = TestFiles.write(tmp.newFile("sig.bedgraph"), "chr1\t900\t1100\t2.0\n"
				+ "chr1\t2900\t2950\t4.0\n" + "chr1\t5000\t5100\t1.0\n");
		File out = tmp.newFolder("out");
		BedGraph2Dist.main(new String[] { "-b", regions.getPath(), "-o", out.getPath(), "-rf", "200", "-re", "200",
				"-i", "100", signal.getPath() });
		// Bin 0 adds g1's 2.0 and g2's 4.0, so the sum is 6, the count 2 and the mean 3. Bin -100
		// has only g1's 2.0. An empty bin shows 0.0, 0 and NA for the mean.
		assertEquals(Arrays.asList("-200\t0.0\t0\tNA", "-100\t2.0\t1\t2.0", "0\t6.0\t2\t3.0", "100\t0.0\t0\tNA"),
				TestFiles.lines(new File(out, "regionssig_coding.dist")));
		assertEquals(Arrays.asList("-200\t0.0\t0\tNA", "-100\t0.0\t0\tNA", "0\t1.0\t1\t1.0", "100\t0.0\t0\tNA"),
				TestFiles.lines(new File(out, "regionssig_other.dist")));
		List<String> table = TestFiles.lines(new File(out, "regions.dist"));
		// One header row plus the four bins. The final column of bin 0 is the mean over all three
		// regions: (2 + 4 + 1) / 3 = 2.3333333333333335.
		assertEquals(5, table.size());
		assertTrue(table.get(3), table.get(3).startsWith("0\t") && table.get(3).endsWith("\t2.3333333333333335"));
	}
}
