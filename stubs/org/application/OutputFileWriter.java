/*
 * Stand-in for org.application.OutputFileWriter, an outside line writer that no package registry
 * serves: only the members VCFDepthMergeThread2 calls. BGZF output goes through picard's
 * BlockCompressedOutputStream.
 */
package org.application;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.sf.samtools.util.BlockCompressedOutputStream;

public class OutputFileWriter {
	private Writer writer;

	/**
	 * @param bgzip write BGZF when true, plain text otherwise
	 */
	public void openOutputFile(boolean bgzip, String path) throws IOException {
		OutputStream out = bgzip ? new BlockCompressedOutputStream(new File(path))
				: new FileOutputStream(path);
		writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	}

	public void write_newLine(String line) throws IOException {
		writer.write(line);
		writer.write("\n");
	}

	public void closeOutputFile() throws IOException {
		writer.flush();
		writer.close();
	}
}
