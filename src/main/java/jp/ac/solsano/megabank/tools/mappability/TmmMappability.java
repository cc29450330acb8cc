package jp.ac.solsano.megabank.tools.mappability;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Start of the mappability tools: without --bam, writes every readlen-mer of the FASTA as FASTQ;
 * with --bam (those reads, aligned), writes the per-base coverage as a fixedStep wig.
 */
public class TmmMappability {
	@Option(name = "--fasta", usage = "reference FASTA file")
	private String fasta_file_name;
	@Option(name = "--readlen", usage = "read length")
	private int readlen = 100;
	@Option(name = "--bam", usage = "BAM of the aligned reads; writes <bam name>.wig")
	private String bam_file_name;
	@Option(name = "--verbose", usage = "output INFO level message")
	private boolean verbose = false;
	@Option(name = "--debug", usage = "output DEBUG level message")
	private boolean debug = false;

	public static void main(String[] args) {
		TmmMappability app = new TmmMappability();
		CmdLineParser args_parser = new CmdLineParser(app);
		try {
			args_parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("Example: java TmmMappability --fasta <FASTA> --readlen <N> [--bam <BAM>]");
			args_parser.printUsage(System.err);
			return;
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(app.debug ? Level.DEBUG : app.verbose ? Level.INFO : Level.ERROR);

		// The workers copy the configuration when they are created.
		TmmMappabilityConfig config = TmmMappabilityConfig.getInstance();
		config.setFastaFileName(app.fasta_file_name);
		config.setReadlen(app.readlen);
		config.setBamFileName(app.bam_file_name);
		config.setVerbose(app.verbose);
		config.setDebug(app.debug);
		if (app.bam_file_name != null) {
			new TmmMappabilityCalc().processMain();
		} else {
			new TmmMappabilityFastq().processMain(app.fasta_file_name, app.readlen);
		}
	}
}
