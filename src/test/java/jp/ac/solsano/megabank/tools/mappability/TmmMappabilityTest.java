/*
 * Runs TmmMappability twice. The first run, without --bam, writes every 10-mer of a two-sequence
 * FASTA as FASTQ and the test checks its headers. The second run, with a BAM of hand-placed reads,
 * writes a fixedStep wig, and the test checks where each block starts and a few coverage values.
 */
package jp.ac.solsano.megabank.tools.mappability;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmmMappabilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With readlen 10, the 18 bases of c1 give 18 - 10 + 1 = 9 reads and the 12 bases of c2 give
	 * 3. That makes 12 reads of four FASTQ lines each.
	 */
	static final String C1 = "ACGTTGCAAGGCTTAACC";

	@Test
	public void readsOfEveryPositionThenTheirCoverage() throws Exception {
		File fasta = TestFiles.write(tmp.newFile("mapq.fa"), ">c1\n" + C1 + "\n>c2\nTTTTGGGGCCCC\n");
		// the FASTQ goes to the working directory
		File fastq = new File("mapq_read0010.fastq");
		List<String> lines;
		try {
			TmmMappability.main(new String[] { "--fasta", fasta.getPath(), "--readlen", "10" });
			lines = TestFiles.lines(fastq);
		} finally {
			// The FASTQ is deleted in finally, so a failing run still leaves nothing in the
			// working directory.
			fastq.delete();
		}
		assertEquals((9 + 3) * 4, lines.size());
		assertEquals("@MAPPABILITY_c1:1-18:10_Po1-10:10_Pa1:1_St+_It1:9#1", lines.get(0));
		assertEquals("ACGTTGCAAG", lines.get(1));
		assertEquals("@MAPPABILITY_c2:1-12:10_Po3-12:10_Pa1:1_St+_It3:3#1", lines.get(44));
		assertEquals("TTGGGGCCCC", lines.get(45));

		// the reads of c1 aligned where they came from, except the first two
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("c1", 18));
		header.addSequence(new SAMSequenceRecord("c2", 12));
		File bam = new File(tmp.getRoot(), "mapq.bam");
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, bam);
		// Seven c1 reads start at 3..9. Base 3 is covered by one read, and base 10 by all seven,
		// the value expected at wig.get(9).
		for (int start = 3; start <= 9; start++) {
			SAMRecord record = new SAMRecord(header);
			record.setReadName("r" + start);
			record.setReferenceName("c1");
			record.setAlignmentStart(start);
			record.setCigarString("10M");
			record.setReadString(C1.substring(start - 1, start + 9));
			record.setBaseQualityString("IIIIIIIIII");
			writer.addAlignment(record);
		}
		SAMRecord first = new SAMRecord(header);
		first.setReadName("r0");
		first.setReferenceName("c2");
		first.setAlignmentStart(1);
		first.setCigarString("10M");
		first.setReadString("TTTTGGGGCC");
		first.setBaseQualityString("IIIIIIIIII");
		writer.addAlignment(first);
		writer.close();
		TmmMappability.main(new String[] { "--fasta", fasta.getPath(), "--readlen", "10", "--bam", bam.getPath() });
		List<String> wig = new ArrayList<String>();
		for (String line : TestFiles.lines(new File(tmp.getRoot(), "mapq.wig"))) {
			wig.add(line.trim());
		}
		// The c1 block starts at base 3, where the first aligned read begins. Removing span=1 lets
		// either form of the header line match.
		assertEquals("fixedStep chrom=c1 start=3 step=1", wig.get(1).replaceAll(" span=1", ""));
		assertEquals("1", wig.get(2));
		assertEquals("7", wig.get(9));
		// The c2 block is looked up after the first empty line, whatever the length of the c1
		// block.
		assertEquals("fixedStep chrom=c2 start=1 step=1", wig.get(wig.indexOf("") + 1).replaceAll(" span=1", ""));
	}
}
