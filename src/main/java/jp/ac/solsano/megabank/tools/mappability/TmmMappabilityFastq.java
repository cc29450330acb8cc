/*
 * Cuts every reference sequence of a FASTA file into all overlapping reads of a fixed length and
 * writes them as FASTQ records. processMain loads all sequences into seqlist, opens the output
 * writer, writes each sequence's reads in file order and then closes the writer. The FASTA name
 * and read length are copied from the config singleton at construction, and the methods work from
 * these copies.
 */
package jp.ac.solsano.megabank.tools.mappability;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import jp.ac.solsano.megabank.tools.svgen.Dna;

import net.sf.picard.reference.FastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;

import org.apache.log4j.Logger;

public class TmmMappabilityFastq {
	Logger logger = Logger.getLogger("TmmMappabilityFastq");
	TmmMappabilityConfig config = TmmMappabilityConfig.getInstance();
	ArrayList<ReferenceSequence> seqlist = new ArrayList<ReferenceSequence>();
	String fasta_file_name = config.getFastaFileName();
	int readlen = config.getReadlen();
	PrintWriter writer;

	public void processMain(String fasta_file_name, int readlen) {
		readFastaData();
		setupFastqWriter();

		Iterator<ReferenceSequence> iterator = seqlist.iterator();
		while (iterator.hasNext()) {
			ReferenceSequence refseq = iterator.next();
			cut_and_write(refseq);
		}
		writer.close();
	}

	private void readFastaData() {
		File fasta_file = new File(fasta_file_name);
		// A missing or unreadable FASTA ends the whole process with status -1.
		if (!fasta_file.exists() || !fasta_file.canRead()) {
			logger.error("file [" + fasta_file_name + "] is not accessible");
			System.exit(-1);
		}

		// The true flag makes Picard cut each sequence name at its first whitespace; all sequences
		// are held in memory at once.
		FastaSequenceFile fastaSequenceFile = new FastaSequenceFile(fasta_file,
				true);
		ReferenceSequence refseq = null;
		while ((refseq = fastaSequenceFile.nextSequence()) != null) {
			seqlist.add(refseq);
		}
	}

	private void setupFastqWriter() {
		// Adding 10000 and keeping the last four digits zero-pads the length, e.g. 36 gives
		// "0036". The output name is the FASTA base name without its extension, so "/data/ref.fa"
		// gives "ref_read0036.fastq" in the working directory.
		int num = readlen + 10000;
		String num_str = Integer.toString(num);
		num_str = num_str.substring(num_str.length() - 4, num_str.length());
		int last_slash = fasta_file_name.lastIndexOf('/');
		String filename = fasta_file_name.substring(last_slash + 1);
		int last_period = filename.lastIndexOf('.');
		String filebody = filename.substring(0, last_period);
		String name = filebody + "_read" + num_str + ".fastq";
		File file = new File(name);
		try {
			// If opening fails, the trace is printed and writer stays unset.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void cut_and_write(ReferenceSequence refseq) {
		String name = refseq.getName();
		byte[] bases = refseq.getBases();
		int chromosome_start = 1;
		int chromosome_end = bases.length;
		// One read starts at each offset from 0 to length - readlen, e.g. a length of 10 and
		// readlen 4 give 7 reads; a sequence shorter than readlen gives none.
		int read_amount = bases.length - readlen + 1;

		for (int i = 0; i < read_amount; i++) {
			byte[] piece = cut(bases, i, readlen);
			// The header records the sequence name, its 1-based span, the read's 1-based inclusive
			// positions i+1 to i+readlen, and its index out of read_amount.
			String s = "@MAPPABILITY_" + name + ":" + chromosome_start + "-"
					+ chromosome_end + ":" + readlen + "_" + "Po" + (i + 1)
					+ "-" + (i + readlen) + ":" + readlen + "_" + "Pa1:1_"
					+ "St+_" + "It" + (i + 1) + ":" + read_amount + "#" + "1";
			// The quality line comes from Dna.getQualityString called with 40 and the read length.
			s = s	+ "\n" 
					+ byte2string(piece) 
					+ "\n" 
					+ "+" 
					+ "\n" 
					+ byte2string(Dna.getQualityString(40, readlen))
					+ "\n";
			writer.write(s);
		}
	}

	private byte[] cut(byte[] bytes, int start, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = bytes[start + i];
		}
		return result;
	}

	private String byte2string(byte[] bytes) {
		String s = "";
		for (byte b : bytes) {
			// Each byte becomes one char directly, which suits single-byte base letters.
			s += (char) b;
		}
		return s;
	}

}
