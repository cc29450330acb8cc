package net.sf.samtools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.samtools.util.CloseableIterator;

/**
 * BAM reader that iterates over chunks given as virtual file offsets, as stored by the read-name
 * index. It sits in net.sf.samtools because BAMFileReader, Chunk and BAMFileSpan are not public.
 */
public class MyBAMFileReader extends BAMFileReader {

	public MyBAMFileReader(final File file, final File indexFile, final boolean eagerDecode,
			final SAMFileReader.ValidationStringency validationStringency,
			final SAMRecordFactory factory) throws IOException {
		super(file, indexFile, eagerDecode, validationStringency, factory);
	}

	/**
	 * @param vfplist chunk start and end virtual file offsets, alternating; chunks are read in
	 *            the order given, not sorted
	 */
	public CloseableIterator<SAMRecord> getIterator(final long[] vfplist) {
		final List<Chunk> chunks = new ArrayList<Chunk>();
		for (int i = 0; i + 1 < vfplist.length; i += 2) {
			chunks.add(new Chunk(vfplist[i], vfplist[i + 1]));
		}
		return getIterator(new BAMFileSpan(chunks));
	}
}
