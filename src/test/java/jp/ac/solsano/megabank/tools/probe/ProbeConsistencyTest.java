/*
 * Writes a SAM file of paired probe alignments, named with an _f and an _r suffix, and runs
 * ProbeConsistency.main on it while capturing stdout. It checks for one result line per target,
 * plus the summary counts. The fourth pair is the last pair of records in the file, so its line
 * shows that a target is still reported when input ends.
 */
package jp.ac.solsano.megabank.tools.probe;

import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbeConsistencyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One unpaired SAM line: flag 0, chr1 position 100, MAPQ 60, the given CIGAR and a fixed
	 * 10-base read with its qualities.
	 */
	private static String read(String name, String cigar, int nm) {
		// a negative nm leaves the NM tag out
		return name + "\t0\tchr1\t100\t60\t" + cigar + "\t*\t0\t0\tACGTACGTAC\tIIIIIIIIII" + (nm < 0 ? "" : "\tNM:i:" + nm) + "\n";
	}

	@Test
	public void everyTargetIsSettledIncludingTheLast() throws Exception {
		// Pair one has NM 1 on the forward read, pair three has a one-base deletion in its CIGAR,
		// and pair four has no NM tags at all.
		final File sam = TestFiles.write(tmp.newFile("probes.sam"), "@SQ\tSN:chr1\tLN:1000\n"
				+ read("chr1_100_XR_1_[C/T]_T_[T/C]_f", "10M", 1) + read("chr1_100_XR_1_[C/T]_T_[T/C]_r", "10M", 0)
				+ read("chr1_200_XR_2_[A/G]_A_[A|G]_f", "10M", 0) + read("chr1_200_XR_2_[A/G]_A_[A|G]_r", "10M", 0)
				+ read("chr1_300_XR_3_[A/-]_A_[A|-]_f", "4M1D6M", 1) + read("chr1_300_XR_3_[A/-]_A_[A|-]_r", "10M", 0)
				+ read("chr1_400_XR_4_[A/G]_A_[A|G]_f", "10M", -1) + read("chr1_400_XR_4_[A/G]_A_[A|G]_r", "10M", -1));
		String out = TestFiles.stdoutOf(new TestFiles.Run() {
			public void run() {
				ProbeConsistency.main(new String[] { sam.getPath() });
			}
		});
		// Each line holds chromosome, position, two alleles or FAIL twice, the read count 2, and
		// the forward probe name.
		assertTrue(out, out.contains("chr1\t100\tT\tC\t2\tchr1_100_XR_1_[C/T]_T_[T/C]_f\n"));
		assertTrue(out, out.contains("chr1\t200\tFAIL\tFAIL\t2\tchr1_200_XR_2_[A/G]_A_[A|G]_f\n"));
		assertTrue(out, out.contains("chr1\t300\tA\t-\t2\tchr1_300_XR_3_[A/-]_A_[A|-]_f\n"));
		assertTrue(out, out.contains("chr1\t400\tFAIL\tFAIL\t2\tchr1_400_XR_4_[A/G]_A_[A|G]_f\n"));
		// One SNP pass (100), one indel pass (300) and two failures (200 and 400).
		assertTrue(out, out.contains("passed:1 indel_passed:1 failed:2\n"));
	}
}
