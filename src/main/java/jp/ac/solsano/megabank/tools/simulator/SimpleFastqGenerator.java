/*
 * Writes a FASTQ of fixed-length reads taken at random positions of every sequence in an indexed
 * FASTA reference. run loads each sequence in turn, trims trailing zero bytes and draws
 * fastq_count windows. About half of the windows are reverse-complemented. Each read goes to
 * FastqWriter through one reused SAMRecord whose name, bases and qualities are overwritten per
 * read, and sequences shorter than a read are skipped.
 */
package jp.ac.solsano.megabank.tools.simulator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import jp.ac.solsano.megabank.common.FastqWriter;
import jp.ac.solsano.megabank.tools.mapper.SamFactory;

import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.reference.ReferenceSequence;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class SimpleFastqGenerator {
	@Argument(index = 0, metaVar = "FASTA", required = true, usage = "reference FASTA file")
	private String referenceFastaFile;
	@Argument(index = 1, metaVar = "FASTQ", required = true, usage = "output FASTQ file")
	private String outputFastqFile;

	@Option(name = "--seq_length", usage = "seq length")
	private int seq_length = 100;

	@Option(name = "--fastq_count", usage = "fastq count")
	private int fastq_count = 10000;

	@Option(name = "-v", aliases = { "--version" }, usage = "show version info")
	private boolean showVersion = false;

	public static final String APPNAME = "SimpleFastqGenerator";

	/**
	 * make a simple fastq from random positions of the reference
	 */
	public static void main(String[] args_) {

		SimpleFastqGenerator fastqGenerator = new SimpleFastqGenerator();
		CmdLineParser args_parser = new CmdLineParser(fastqGenerator);
		try {
			args_parser.parseArgument(args_);
		} catch (CmdLineException e_) {
			System.out.println(e_.getMessage());
			System.out
					.println("Example: java ClipAssembler <INPUT_FASTA> <OUTPUT_FASTQ>");
			args_parser.printUsage(System.out);
			return;
		}
		System.out.println(APPNAME + ":start " + (new Date()));
		try {
			fastqGenerator.run();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		System.out.println(APPNAME + ":end   " + (new Date()));
	}

	public void run() throws FileNotFoundException {
		FastqWriter fastqwriter = new FastqWriter(outputFastqFile);
		SAMFileHeader samHeader = new SAMFileHeader();
		SAMRecord samRecord = new SAMRecord(samHeader);
		IndexedFastaSequenceFile fastaReader = new IndexedFastaSequenceFile(
				new File(referenceFastaFile));

		// One string of seq_length 'I' characters, which is Phred 40 in the +33 encoding, serves
		// as the quality of every read.
		StringBuffer qscore = new StringBuffer();
		for (int i = 0; i < seq_length; i++) {
			qscore.append("I");
		}
		String qsoreData = qscore.toString();
		ReferenceSequence seqRecord;
		while ((seqRecord = fastaReader.nextSequence()) != null) {
			String targetSeq = seqRecord.getName();
			byte[] currentSeq = fastaReader.getSequence(targetSeq).getBases();
			double maxLength = currentSeq.length;

			// skip trailing zero bytes at the end of the sequence
			int x = (int) maxLength - 1;
			while (x >= 0) {
				if (currentSeq[x] != 0) {
					break;
				}
				x--;
			}
			System.out.println(x);
			// With 1000 bytes and no trailing zeros, x is 999 and maxLength 998, the highest index
			// a window may reach.
			maxLength = x - 1;
			// A sequence shorter than a read gives no read.
			if (maxLength < seq_length) {
				continue;
			}
			for (int i = 0; i < fastq_count; i++) {
				// start falls in 1..maxLength and end is clipped to maxLength. With seq_length 100
				// and maxLength 998, start 950 gives end 998, a span of 48, so i-- redraws it
				// without counting; start 899 gives end 998, a span of 99, and is kept.
				int start = (int) (Math.random() * maxLength) + 1;
				int end = (int) Math.min(start + seq_length - 1, maxLength);

				if (i % 100000 == 0) {
					System.out.println("total:" + fastq_count + " " + i);
				}
				if (end - start != seq_length - 1) {
					i--;
					continue;
				}
				samRecord.setReadName(targetSeq + "_" + start + "_" + end);
				byte[] subseq = new byte[seq_length];
				// The copied indices run from start to end, and end is at most maxLength, which
				// lies below the array length.
				for (int y = 0; y < seq_length; y++) {
					subseq[y] = currentSeq[y + start];
				}
				// The read name keeps the forward coordinates even when the bases are
				// reverse-complemented.
				if (Math.random() > 0.5) {
					SamFactory.reveseComplement(subseq);
				}

				samRecord.setReadBases(subseq);

				samRecord.setBaseQualityString(qsoreData);

				fastqwriter.saveSAMRecord(samRecord);

			}
		}

		fastqwriter.close();
	}
}
