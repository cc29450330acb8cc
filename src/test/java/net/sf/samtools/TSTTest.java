/*
 * Builds small unmapped BAMs with known read names, indexes them by name through the "index"
 * command of TST and TSTR, and checks their "search" command against records read straight from
 * the BAM. A Tool interface lets each scenario run once per tool. Searches cover a single name,
 * duplicate names, absent names and prefixes of stored names. Lists of names given in a file are
 * also searched, including one of 20000 names. Two further tests run the compact node and compact
 * tree demos and check their printed output.
 */
package net.sf.samtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.solsano.megabank.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Index then search, through the mains of TST and TSTR. */
public class TSTTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets TST::main and TSTR::main be passed to the shared helpers as method references.
	 */
	interface Tool {
		void main(String[] args) throws Exception;
	}

	/**
	 * Reads are unmapped. The read string takes one of five 5-base windows by i % 5, and XI stores
	 * i, so two reads of the same name still give distinct records.
	 */
	private File writeBam(List<String> names) {
		SAMFileHeader header = new SAMFileHeader();
		File bam = new File(tmp.getRoot(), "in.bam");
		// The header has no sequences, which unmapped reads do not need; false is the presorted
		// flag.
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, bam);
		int i = 0;
		for (String name : names) {
			SAMRecord record = new SAMRecord(header);
			record.setReadName(name);
			record.setReadUnmappedFlag(true);
			record.setReadString("ACGTACGTAC".substring(i % 5, i % 5 + 5));
			record.setBaseQualityString("IIIII");
			record.setAttribute("XI", i++);
			writer.addAlignment(record);
		}
		writer.close();
		return bam;
	}

	private File index(Tool tool, File bam) throws Exception {
		File idx = new File(tmp.getRoot(), "x.idx");
		tool.main(new String[] { "index", "--inputSAMFile", bam.getPath(), "--output", idx.getPath() });
		return idx;
	}

	/** the records found, as SAM lines */
	private List<String> search(Tool tool, File bam, File idx, String name) throws Exception {
		File out = tmp.newFile();
		tool.main(new String[] { "search", "--inputSAMFile", bam.getPath(), "--indexFile",
				idx.getPath(), "--name", name, "--outputSAM", out.getPath() });
		return samStrings(new SAMFileReader(out));
	}

	private List<String> samStrings(SAMFileReader reader) {
		List<String> records = new ArrayList<String>();
		for (SAMRecord record : reader) {
			records.add(record.getSAMString());
		}
		reader.close();
		return records;
	}

	private void indexAndSearch(Tool tool) throws Exception {
		// r2 occurs twice, at indices 2 and 4, and readX is a prefix of readXY.
		File bam = writeBam(Arrays.asList("readX", "r1", "r2", "readXY", "r2"));
		List<String> records = samStrings(new SAMFileReader(bam));
		File idx = index(tool, bam);
		// standard output (the default) holds the SAM alone
		String sam = TestFiles.stdoutOf(() -> tool.main(new String[] { "search", "--inputSAMFile", bam.getPath(),
				"--indexFile", idx.getPath(), "--name", "r1" }));
		assertEquals(Arrays.asList(records.get(1)),
				samStrings(new SAMFileReader(new ByteArrayInputStream(sam.getBytes("UTF-8")))));
		// Both records named r2 come back, in file order.
		assertEquals(Arrays.asList(records.get(2), records.get(4)), search(tool, bam, idx, "r2"));
		assertEquals(0, search(tool, bam, idx, "missing").size());
		// rea is only a prefix of stored names, so an exact-name search finds nothing.
		assertEquals(0, search(tool, bam, idx, "rea").size());
		File names = TestFiles.write(tmp.newFile("names.txt"), "readXY\nr1\nreadX\n");
		// A --name that is a file path is read as a list of names, and results follow the list
		// order: readXY (3), r1 (1), readX (0).
		assertEquals(Arrays.asList(records.get(3), records.get(1), records.get(0)),
				search(tool, bam, idx, names.getPath()));
	}

	/** every name of a BAM large enough for runs to cross BGZF blocks */
	private void findAll(Tool tool, List<String> names) throws Exception {
		File bam = writeBam(names);
		File idx = index(tool, bam);
		StringBuilder list = new StringBuilder();
		for (String name : names) {
			list.append(name).append('\n');
		}
		File nameFile = TestFiles.write(tmp.newFile("all.txt"), list.toString());
		// The list follows the BAM order, so the search must return every record in that same
		// order.
		assertEquals(samStrings(new SAMFileReader(bam)), search(tool, bam, idx, nameFile.getPath()));
	}

	private static List<String> manyNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 20000; i++) {
			// The ":" + i suffix keeps each name unique, while the middle field varies the order
			// of the name prefixes.
			names.add("HWI:1:" + (i * 7919 % 20000) + ":" + i);
		}
		return names;
	}

	@Test
	public void tstIndexAndSearch() throws Exception {
		indexAndSearch(TST::main);
	}

	@Test
	public void tstrIndexAndSearch() throws Exception {
		indexAndSearch(TSTR::main);
	}

	@Test
	public void tstFindsEveryNameOfALargeBam() throws Exception {
		findAll(TST::main, manyNames());
	}

	@Test
	public void tstrFindsEveryNameOfALargeBam() throws Exception {
		findAll(TSTR::main, manyNames());
	}

	@Test
	public void compactNodeReadsTheVfoFlagItSets() throws Exception {
		String out = TestFiles.stdoutOf(() -> TSTCompactNode.main(new String[0]));
		assertTrue(out, out.contains("Has vfoData: true"));
	}

	@Test
	public void compactTreeReturnsTheRecordPointersOfAName() throws Exception {
		File out = tmp.newFile("out.txt");
		// The class must exit with status 0 and write exactly one line: the pointer list found for
		// the name.
		assertEquals(0, TestFiles.java(out, TSTCompactTree.class));
		assertEquals(Arrays.asList("[50, 60, 30, 40]"), TestFiles.lines(out));
	}

	@Test
	public void tstrFindsNamesEndingOnSiblings() throws Exception {
		// readA is a prefix of readAB, readAC and readAD, and readA, readB and readC differ only
		// in their last character.
		findAll(TSTR::main, Arrays.asList("readAB", "readAC", "readAD", "readA", "readB", "readC"));
	}
}
