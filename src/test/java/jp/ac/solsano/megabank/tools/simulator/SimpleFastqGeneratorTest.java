/*
 * Runs SimpleFastqGenerator.main on a small random reference and parses its output four lines at a
 * time. It checks that each read name encodes the source sequence and an inclusive start and end,
 * and that the read is that slice or its reverse complement. It also checks the '+' separator line
 * and the quality length, and counts reads per sequence. A second run writes to /dev/full, where
 * every write fails, and expects RuntimeIOException out of main.
 */
package jp.ac.solsano.megabank.tools.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.ac.solsano.megabank.TestFiles;

import net.sf.samtools.util.RuntimeIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleFastqGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void readsAreSlicesOfTheirSequence() throws Exception {
		// The fixed seed makes the reference the same on every run.
		Random random = new Random(1);
		// chrA is soft-masked (lowercase) from base 200 on; chrC is shorter than a read
		Map<String, String> seqs = TestFiles.sequences("chrA", TestFiles.randomBases(random, 200)
				+ TestFiles.randomBases(random, 300).toLowerCase(), "chrB", TestFiles.randomBases(random, 300),
				"chrC", TestFiles.randomBases(random, 20));
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), seqs);
		File fastq = new File(tmp.getRoot(), "out.fq");

		SimpleFastqGenerator.main(new String[] { fasta.getPath(), fastq.getPath(), "--seq_length",
				"30", "--fastq_count", "20" });

		List<String> lines = TestFiles.lines(fastq);
		// Two sequences (chrA with 500 bases and chrB with 300) each give 20 records of four
		// lines; chrC, at 20 bases, is shorter than a 30-base read and adds none.
		assertEquals(2 * 20 * 4, lines.size());
		Map<String, Integer> perSequence = new HashMap<String, Integer>();
		for (int i = 0; i < lines.size(); i += 4) {
			// The name after '@' splits on '_' into sequence, start and end, where end is
			// inclusive: start 10 and end 39 cover substring(10, 40), 30 bases.
			String[] name = lines.get(i).substring(1).split("_");
			int start = Integer.parseInt(name[1]);
			int end = Integer.parseInt(name[2]);
			assertEquals(29, end - start);
			String slice = seqs.get(name[0]).substring(start, end + 1);
			String read = lines.get(i + 1);
			// The slice keeps chrA's lowercase bases, so the read must keep the reference's case
			// on either strand.
			assertTrue(read, read.equals(slice) || read.equals(TestFiles.reverseComplement(slice)));
			assertEquals("+", lines.get(i + 2));
			assertEquals(30, lines.get(i + 3).length());
			Integer n = perSequence.get(name[0]);
			perSequence.put(name[0], n == null ? 1 : n + 1);
		}
		assertEquals(Integer.valueOf(20), perSequence.get("chrA"));
		assertEquals(Integer.valueOf(20), perSequence.get("chrB"));
	}

	@Test(expected = RuntimeIOException.class)
	public void aFullDiskEndsTheRun() throws Exception {
		File fasta = TestFiles.writeFasta(tmp.newFile("ref.fa"), TestFiles.sequences("chrA",
				TestFiles.randomBases(new Random(2), 100)));
		// The tiny count of 2 reads still fails, because writes to /dev/full always fail.
		SimpleFastqGenerator.main(new String[] { fasta.getPath(), "/dev/full", "--seq_length", "30", "--fastq_count", "2" });
	}
}
