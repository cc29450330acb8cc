/*
 * Writes a small coordinate-sorted, indexed chr9 BAM of proper read pairs of types A, B and O. It
 * runs ABOCheck with a sample prefix and checks the count row, the blood type call and the number
 * of records in the BAM of used reads.
 */
package jp.ac.solsano.megabank.tools.abo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.ac.solsano.megabank.TestFiles;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ABOCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 60M read at READ_START spans 136132860 to 136132919, so it reaches past both sites named
	 * in the pair javadoc.
	 */
	static final int READ_START = 136132860;
	static final int MATE_START = 136133300;

	/**
	 * The fixed seed 2 makes the random bases, and so the whole BAM, the same on every run.
	 */
	private final Random random = new Random(2);

	/**
	 * A proper pair with one read over the two sites. O has no insertion after 136132908; A and B
	 * have one, and differ at the base read for 136132872 (A: T, B: C).
	 */
	private List<SAMRecord> pair(SAMFileHeader header, String name, String type) {
		SAMRecord read = new SAMRecord(header);
		SAMRecord mate = new SAMRecord(header);
		String bases = TestFiles.randomBases(random, 60);
		if (!type.equals("O")) {
			// Overwrites read index 13, the fourteenth base, with T for A or C for B; an O read
			// keeps its random base there.
			bases = bases.substring(0, 13) + (type.equals("A") ? "T" : "C") + bases.substring(14);
		}
		// With 49M1I10M the first 49 bases align to 136132860..136132908, one base is inserted,
		// and the read covers 59 reference bases instead of 60.
		read.setCigarString(type.equals("O") ? "60M" : "49M1I10M");
		read.setAlignmentStart(READ_START);
		read.setFirstOfPairFlag(true);
		mate.setCigarString("60M");
		mate.setAlignmentStart(MATE_START);
		mate.setSecondOfPairFlag(true);
		mate.setReadNegativeStrandFlag(true);
		for (SAMRecord r : new SAMRecord[] { read, mate }) {
			r.setReadName(name);
			r.setReferenceName("chr9");
			r.setMappingQuality(60);
			r.setReadPairedFlag(true);
			r.setProperPairFlag(true);
			r.setMateReferenceName("chr9");
			r.setReadString(r == read ? bases : TestFiles.randomBases(random, 60));
			// Turns a 60-base string into 60 copies of I, which gives each read a uniform quality
			// string of the right length.
			r.setBaseQualityString(TestFiles.randomBases(random, 60).replaceAll(".", "I"));
		}
		read.setMateAlignmentStart(MATE_START);
		mate.setMateAlignmentStart(READ_START);
		// The strand flags mirror each other, read forward with a reverse mate and mate reverse
		// with a forward mate, so the two records describe one pair.
		mate.setMateNegativeStrandFlag(false);
		read.setMateNegativeStrandFlag(true);
		return Arrays.asList(read, mate);
	}

	@Test
	public void reportAndTheReadsUsed() throws Exception {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr9", 141213431));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		SAMFileWriterFactory factory = new SAMFileWriterFactory();
		factory.setCreateIndex(true);
		File bam = new File(tmp.getRoot(), "in.bam");
		// With presorted false the writer sorts the records itself, which is needed because each
		// pair adds a record at READ_START and then one at MATE_START. The index requested above
		// needs the coordinate sort order set on the header.
		SAMFileWriter writer = factory.makeBAMWriter(header, false, bam);
		String[] types = { "A", "A", "B", "B", "B", "O" };
		for (int i = 0; i < types.length; i++) {
			for (SAMRecord record : pair(header, "p" + i + types[i], types[i])) {
				writer.addAlignment(record);
			}
		}
		// its mate lies outside the window, so this name is used once
		SAMRecord single = pair(header, "a", "A").get(0);
		// This record's mate is pointed at 136140000, and no mate record is written for it.
		single.setMateAlignmentStart(136140000);
		writer.addAlignment(single);
		writer.close();
		File report = new File(tmp.getRoot(), "report.tsv");
		File used = new File(tmp.getRoot(), "used.bam");
		ABOCheck.main(new String[] { bam.getPath(), report.getPath(), "--prefix", "S1", "--outputSam", used.getPath() });
		// A:2 B:3 O:1 is read as one O too few: AB
		assertEquals(Arrays.asList("ID\tA\tB\tO\tBlood", "S1\t2\t3\t1\tAB"), TestFiles.lines(report));
		List<String> names = new ArrayList<String>();
		SAMFileReader reader = new SAMFileReader(used);
		for (SAMRecord record : reader) {
			names.add(record.getReadName());
		}
		reader.close();
		// Six pairs give 12 records, and the single read makes 13. The single read therefore
		// appears in the used BAM, although the A count stays at 2.
		assertEquals(13, names.size());
	}
}
