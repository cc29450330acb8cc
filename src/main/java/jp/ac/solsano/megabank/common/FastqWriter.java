package jp.ac.solsano.megabank.common;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.samtools.SAMRecord;

public class FastqWriter {
	String file;
	
	private OutputStream fastq = null;
	private String write_data;
	
	/**
	 * If the file cannot be opened, the error is only printed and fastq stays null, so later calls
	 * throw NullPointerException.
	 */
	public FastqWriter(String file){
		this.file = file;
		try {
			this.fastq = new FileOutputStream(file);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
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
			e.printStackTrace();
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
