package jp.ac.solsano.megabank.common;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.samtools.SAMRecord;
import net.sf.samtools.util.RuntimeIOException;

public class FastqWriter {
	String file;
	
	private OutputStream fastq = null;
	private String write_data;
	
	/**
	 * Throws RuntimeIOException if the file cannot be opened.
	 */
	public FastqWriter(String file){
		this.file = file;
		try {
			this.fastq = new FileOutputStream(file);

		} catch (FileNotFoundException e) {
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Flushes after every record, so written records reach the stream even if close is never
	 * called.
	 */
	public void saveSAMRecord(SAMRecord record){
		try {
			write_data = "";
			write_data += "@" + record.getReadName() +"\n";
			write_data += record.getReadString() + "\n";
			write_data += "+" + "\n";
			write_data += record.getBaseQualityString() +"\n";
			
			// getBytes uses the platform default charset.
			fastq.write(write_data.getBytes());
			write_data = null;
			fastq.flush();
		} catch (IOException e) {
			// A record that could not be written ends the run, so the output is not cut short
			// silently.
			throw new RuntimeIOException(e);
		}
	}
	
	public void close(){
		try {
			fastq.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
