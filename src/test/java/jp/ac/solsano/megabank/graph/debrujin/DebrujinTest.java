/*
 * Builds a de Bruijn graph from two reads that share a prefix. It expects two search paths, and
 * every 5-base window of each path must occur in one of the reads.
 */
package jp.ac.solsano.megabank.graph.debrujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DebrujinTest {

	@Test
	public void everyPathIsAWalkOfTheReads() {
		// the reads part after CGGTT, so that node has two ways on
		List<String> reads = Arrays.asList("AACCGGTTACGATT", "AACCGGTTTCATGG");
		Debrujin debrujin = DebrujinFactory.getDebrujin(reads, 5, 100, 1);
		assertEquals(2, debrujin.getTotalSearchPath());
		for (int i = 0; i < debrujin.getTotalSearchPath(); i++) {
			String path = debrujin.getPath(i);
			// Slides a 5-wide window along the path; the bound j + 5 <= length keeps the last
			// window inside the string.
			for (int j = 0; j + 5 <= path.length(); j++) {
				String kmer = path.substring(j, j + 5);
				assertTrue(path + ": " + kmer, reads.get(0).contains(kmer) || reads.get(1).contains(kmer));
			}
		}
	}
}
