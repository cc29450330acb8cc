/*
 * Parses the command line with args4j into one of four subcommands (BED, FASTA, FASTQ, NONN) and
 * runs the matching generator. Each subcommand's options land in static fields of its nested
 * class. main then sets up log4j, copies those statics into the shared Configuration singleton,
 * checks that the FASTA file and its .fai index are readable, and dispatches. The order matters:
 * logging is configured before checks that log errors, and Configuration is filled before any
 * generator is built, because SVGenBed reads Configuration in its field initializers. Any parse
 * error prints a message and usage text, then exits with -1.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.SubCommand;
import org.kohsuke.args4j.spi.SubCommandHandler;
import org.kohsuke.args4j.spi.SubCommands;

/**
 * Main routine to call SVGen.
 * 
 * Parse command line arguments to configure module.
 */
public class SVGen
{
	/** Logger instance for this module */
	Logger	logger	= Logger.getLogger("SVGen");

	//@formatter:off
	@Argument(
		index = 0,
		metaVar = "subcommand",
		required = true,
		usage = "BED/FASTA/FASTQ/NONN",
		handler = SubCommandHandler.class
	)
	@SubCommands( {
		// args4j matches the first argument against these names, creates the listed class and
		// parses the remaining arguments into its annotated fields. Because those fields are
		// static, checkParameters reads them through the class rather than through value.
		@SubCommand( name = "BED",   impl = SubCommandBED.class ),
		@SubCommand( name = "FASTA", impl = SubCommandFASTA.class ),
		@SubCommand( name = "FASTQ", impl = SubCommandFASTQ.class ),
		@SubCommand( name = "NONN",  impl = SubCommandNONN.class )
	} )
	SubCommandAbstract	value;
	//@formatter:on

	String			subcommand;

	/**
	 * Empty base type that exists only so the args4j subcommand field has one type covering all
	 * four option classes.
	 */
	public static abstract class SubCommandAbstract {
	}

	/**
	 * The BED options are static, so when another subcommand runs they keep their defaults shown
	 * here. checkParameters copies them into Configuration for every subcommand.
	 */
	public static class SubCommandBED extends SubCommandAbstract
	{
		//@formatter:off
		@Option( name = "--fasta", required = true, usage = "reference FASTA file" )
		static String fasta_file_name;

		@Option( name = "--bed", required = true, usage = "SV bed file" )
		static String bed_file_name;

		/**
		 * Each structural variant kind has a mean length, a count and a deviation, all defaulting
		 * to 0. SVGenBed passes each triple into one recipe.
		 */
		@Option( name = "--invlen" , usage = "mean length of inverse region." )
		static int invlen                                = 0;
		@Option( name = "--invnum" , usage = "number of inverse region." )
		static int invnum                                = 0;
		@Option( name = "--invdev" , usage = "deviation length of inverse." )
		static int invdev                                = 0;
		@Option( name = "--inslen" , usage = "mean length of insert region." )
		static int inslen                                = 0;
		@Option( name = "--insnum" , usage = "number of inverse region." )
		static int insnum                                = 0;
		@Option( name = "--insdev" , usage = "deviation length of insert." )
		static int insdev                                = 0;
		@Option( name = "--dellen" , usage = "mean length of delete region." )
		static int dellen                                = 0;
		@Option( name = "--delnum" , usage = "number of delete region. " )
		static int delnum                                = 0;
		@Option( name = "--deldev" , usage = "deviation length of delete." )
		static int deldev                                = 0;
		@Option( name = "--duplen" , usage = "mean length of duplicate region." )
		static int duplen                                = 0;
		@Option( name = "--dupnum" , usage = "number of duplicate region." )
		static int dupnum                                = 0;
		@Option( name = "--dupdev" , usage = "deviation length of duplicate. " )
		static int dupdev                                = 0;
		/**
		 * The two repeat options apply only to duplications; SVGenBed adds them to the DUP recipe
		 * with setRepeat and setRepeatDeviation.
		 */
		@Option( name = "--duprep" , usage = "mean repeat folds of tandem duplications. " )
		static int duprep                                = 0;
		@Option( name = "--duprdev" , usage = "stddev of repeat folds of tandem duplications." )
		static int duprdev                               = 0;
		@Option( name = "--tralen" , usage = "mean length of translocation." )
		static int tralen                                = 0;
		@Option( name = "--tranum" , usage = "number of translocation." )
		static int tranum                                = 0;
		@Option( name = "--tradev" , usage = "deviation length of translocation." )
		static int tradev                                = 0;
		/**
		 * The value is a reciprocal. For example, 10000, the default, asks for about one SNP per
		 * 10000 bases.
		 */
		@Option( name = "--snprate" , usage = "reciprocal rate to insert snp." )
		static int snprate                               = 10000;
		/**
		 * Copied to Configuration with setRetry; the BED usage text describes it as the retry
		 * count for searching space in the FASTA, default 100.
		 */
		@Option( name = "--retry" )
		static int retry                                 = 100;
		/**
		 * The default is taken when the class is initialised, so each run without --seed gets a
		 * different value. Passing --seed supplies a fixed one.
		 */
		@Option( name = "--seed" )
		static long seed                                 = System.nanoTime();
		/**
		 * configure_log reads the four logging flags below. The debug flags take priority over the
		 * verbose ones.
		 */
		@Option( name = "--debug" )
		static boolean debug;
		@Option( name = "--verbose", usage = "output INFO level message" )
		static boolean verbose                           = false;
		@Option( name = "-v", usage = "same as --verbose" )
		static boolean short_verbose                     = false;
		@Option( name = "-w", usage = "output DEBUG level message" )
		static boolean short_debug                       = false;
		//@formatter:on
	}

	/**
	 * The FASTA options share the names --fasta, --bed and --seed with BED but live in separate
	 * static fields. checkParameters picks the right class by subcommand.
	 */
	public static class SubCommandFASTA extends SubCommandAbstract
	{
		//@formatter:off
		@Option(name = "--fasta", required = true, usage = "reference FASTA file")
		static String fasta_file_name;

		@Option(name = "--bed", required = true, usage = "SV bed file")
		static String bed_file_name;

		/**
		 * Copied to Configuration whatever the subcommand; 60 is used when the option is absent.
		 */
		@Option(name = "--fasta_line_width", usage = "line character width of FASTA file")
		static int fasta_line_width = 60;

		@Option(name = "--seed")
		static long seed            = System.nanoTime();
		@Option(name = "--debug")
		static boolean debug;
		@Option(name = "--verbose", usage = "output INFO level message")
		static boolean verbose                           = false;
		@Option(name = "-v", usage = "same as --verbose")
		static boolean short_verbose                     = false;
		@Option(name = "-w", usage = "output DEBUG level message")
		static boolean short_debug                       = false;
		//@formatter:on
	}

	/**
	 * FASTQ has no --bed option, so checkParameters sets no BED file name for it.
	 */
	public static class SubCommandFASTQ extends SubCommandAbstract
	{
		//@formatter:off
		@Option(name = "--fasta", required = true, usage = "reference FASTA file")
		static String fasta_file_name;

		/**
		 * These defaults describe 100-base reads from 400-base templates (deviation 50) at depth
		 * 40, each copied into Configuration by checkParameters.
		 */
		@Option(name = "--readlen", usage = "length of a read.")
		static int readlen                               = 100;
		@Option(name = "--templatelen", usage = "length of a template.")
		static int templatelen                           = 400;
		@Option(name = "--templatedev", usage = "standard deviation of the total fragment length.")
		static int templatedev                           = 50;
		@Option(name = "--depth", usage = "physical read depth.")
		static int depth                                 = 40;
		@Option(name = "--index_id", usage = "sequence index. default 0 (used in illumina pooled sequence techunique)")
		static int index_id                              = 0;
		@Option(name = "--quality", usage = "quality score")
		static int quality                               = 40;
		/**
		 * save_dir and prefix have no default, so Configuration receives null when they are not
		 * given.
		 */
		@Option(name = "--save_dir", usage = "directory name to locat FASTQ file")
		static String save_dir;
		@Option(name = "--prefix", usage = "prefix name of FASTQ file")
		static String prefix;
		@Option(name = "--seed")
		static long seed = System.nanoTime();
		@Option(name = "--debug")
		static boolean debug = false;
		@Option(name = "--verbose", usage = "output INFO level message")
		static boolean verbose = false;
		@Option(name = "-v", usage = "same as --verbose")
		static boolean short_verbose = false;
		@Option(name = "-w", usage = "output DEBUG level message")
		static boolean short_debug = false;
		//@formatter:on
	}

	/**
	 * NONN needs only the FASTA path. The outer class can still read the private field because
	 * nested classes share access with their enclosing class.
	 */
	public static class SubCommandNONN extends SubCommandAbstract
	{
		//@formatter:off
		@Option(name = "--fasta", required = true, usage = "reference FASTA file")
		private static String fasta_file_name;

		@Option(name = "--debug")
		static boolean debug = false;
		@Option(name = "--verbose", usage = "output INFO level message")
		static boolean verbose = false;
		@Option(name = "-v", usage = "same as --verbose")
		static boolean short_verbose = false;
		@Option(name = "-w", usage = "output DEBUG level message")
		static boolean short_debug = false;
		//@formatter:on
	}

	/**
	 * Set in checkParameters to the Configuration singleton, which the generators also obtain for
	 * themselves.
	 */
	Configuration	config;

	/**
	 * main routine to call SVGen
	 * 
	 * @param args command line arguments for SVGen program
	 */
	public static void main(String[] args)
	{
		// The parser fills the annotated fields of this instance, including the subcommand object.
		SVGen app = new SVGen();
		CmdLineParser args_parser = new CmdLineParser(app);

		try
		{
			// Throws CmdLineException for a missing or unknown subcommand, an unknown option, a
			// bad number, or a missing required option such as --fasta.
			args_parser.parseArgument(args);
			// Parsing succeeded with a required subcommand argument, so args has at least one
			// element. Here args[0] is one of the four names.
			app.subcommand = args[0];
		}
		catch (CmdLineException e)
		{
			// With no arguments there is no subcommand to tailor the help to, so the general usage
			// is shown. Otherwise the first word picks which usage text follows the parser's
			// message.
			if (args.length == 0)
			{
				System.out.println("no valid subcommand");
				showUsageSUBCOMMAND();
			}
			else if (args[0].equals("BED"))
			{
				System.out.println(e.getMessage());
				showUsageBED();
			}
			else if (args[0].equals("FASTA"))
			{
				System.out.println(e.getMessage());
				showUsageFASTA();
			}
			else if (args[0].equals("FASTQ"))
			{
				System.out.println(e.getMessage());
				showUsageFASTQ();
			}
			else if (args[0].equals("NONN"))
			{
				System.out.println(e.getMessage());
				showUsageNONN();
			}
			else
			{
				// An unrecognised first word, for example "VCF", falls through to the general
				// subcommand list.
				System.out.println(e.getMessage());
				showUsageSUBCOMMAND();
			}
			// Ends the process so that none of the later steps run on partly parsed options.
			System.exit(-1);
		}

		// Must run before checkParameters so that its error messages go to the appenders
		// configured here.
		app.configure_log();

		// Must run before process_subcommand, because the generators read Configuration values
		// that this step sets.
		app.checkParameters();

		app.process_subcommand();
	}

	/**
	 * Printed when the subcommand is missing or not one of the four names.
	 */
	private static void showUsageSUBCOMMAND()
	{
		System.out.println("java -jar SVGen.jar <subcommand> <options>");
		System.out.println("   [SUBCOMMANDS]");
		System.out.println("      BED   : create bed file which includes mutations");
		System.out.println("      FASTA : create FASTA which includes mutaions by BED");
		System.out.println("      FASTQ : create FASTQ from FASTA file");
		System.out.println("      NONN  : create NON-N area information of FASTA");
	}

	/**
	 * Lists every BED option. Options without an entry here, such as --debug, are still accepted
	 * by the parser.
	 */
	private static void showUsageBED()
	{
		System.out.println("java -jar SVGen.jar BED <options>");
		System.out.println("   [OPTIONS]");
		System.out.println("      --fasta   : input fasta file name");
		System.out.println("      --bed     : output bed file name");
		System.out.println("      --inslen  : length of insertion");
		System.out.println("      --insnum  : amount of insertion");
		System.out.println("      --insdev  : deviation of insertion length");
		System.out.println("      --dellen  : length of deletion");
		System.out.println("      --delnum  : amount of deletion");
		System.out.println("      --deldev  : deviation of deletion length");
		System.out.println("      --invlen  : length of inversion");
		System.out.println("      --invnum  : amount of inversion");
		System.out.println("      --invdev  : deviation of inversion length");
		System.out.println("      --duplen  : length of duplication");
		System.out.println("      --dupnum  : amount of duplication");
		System.out.println("      --dupdev  : deviation of duplication length");
		System.out.println("      --duprep  : repeat times of duplication");
		System.out.println("      --duprdev : deviation of repeat times");
		System.out.println("      --tralen  : length of translocation");
		System.out.println("      --tranum  : amount of translocation");
		System.out.println("      --tradev  : deviation of translocation");
		System.out.println("      --snprate : reciprocal rate to insert SNP default:10000 (1/10000)");
		System.out.println("      --seed    : seed for random generator");
		System.out.println("      --retry   : retry count of seach space in fasta. default:100");
	}

	private static void showUsageFASTA()
	{
		System.out.println("java -jar SVGen.jar FASTA <options>");
		System.out.println("   [OPTIONS]");
		System.out.println("      --fasta            : input fasta file name");
		System.out.println("      --bed              : output bed file name");
		System.out.println("      --fasta_line_width : line width of output fasta data");
		System.out.println("      --seed             : seed for random generator");
	}

	private static void showUsageFASTQ()
	{
		System.out.println("java -jar SVGen.jar FASTQ <options>");
		System.out.println("   [OPTIONS]");
		System.out.println("      --fasta       : input fasta file name");
		System.out.println("      --readlen     : length of both reads from template");
		System.out.println("      --depth       : read depth");
		System.out.println("      --templatelen : length of template data");
		System.out.println("      --templatedev : deviation of teplate data length");
		System.out.println("      --save_dir    : directory name of output files");
		System.out.println("      --index_id    : index id of read name");
		System.out.println("      --quality     : quality value of fastq sequences");
		System.out.println("      --prefix      : prefix name of output fastq file");
		System.out.println("      --seed        : seed for random generator");
	}

	private static void showUsageNONN()
	{
		System.out.println("java -jar SVGen.jar NONN --fasta < file>");
	}

	/**
	 * Copies the parsed options into Configuration, then stops the process with -1 unless the
	 * FASTA file and its index can be read.
	 */
	private void checkParameters()
	{
		config = Configuration.getInstance();
		config.setSubcommand(subcommand);

		// common options
		if (this.subcommand.equals("BED"))
		{
			// The common options come from the class of the chosen subcommand. NONN sets no seed.
			config.setFastaFileName(SubCommandBED.fasta_file_name);
			config.setSeed(SubCommandBED.seed);
		}
		else if (this.subcommand.equals("FASTA"))
		{
			config.setFastaFileName(SubCommandFASTA.fasta_file_name);
			config.setSeed(SubCommandFASTA.seed);
		}
		else if (this.subcommand.equals("FASTQ"))
		{
			config.setFastaFileName(SubCommandFASTQ.fasta_file_name);
			config.setSeed(SubCommandFASTQ.seed);
		}
		else if (this.subcommand.equals("NONN"))
		{
			config.setFastaFileName(SubCommandNONN.fasta_file_name);
		}

		// BED sub command options
		if (this.subcommand.equals("BED"))
		{
			config.setBedFileName(SubCommandBED.bed_file_name);
		}
		else if (this.subcommand.equals("FASTA"))
		{
			config.setBedFileName(SubCommandFASTA.bed_file_name);
		}

		// The BED and FASTQ values are copied for every subcommand. When another subcommand was
		// chosen, these are the untouched defaults, for example snprate 10000 and retry 100.
		config.setInvlen(SubCommandBED.invlen);
		config.setInvnum(SubCommandBED.invnum);
		config.setInvdev(SubCommandBED.invdev);
		config.setInslen(SubCommandBED.inslen);
		config.setInsnum(SubCommandBED.insnum);
		config.setInsdev(SubCommandBED.insdev);
		config.setDellen(SubCommandBED.dellen);
		config.setDelnum(SubCommandBED.delnum);
		config.setDeldev(SubCommandBED.deldev);
		config.setDuplen(SubCommandBED.duplen);
		config.setDupnum(SubCommandBED.dupnum);
		config.setDupdev(SubCommandBED.dupdev);
		config.setDuprep(SubCommandBED.duprep);
		config.setDuprdev(SubCommandBED.duprdev);
		config.setTralen(SubCommandBED.tralen);
		config.setTranum(SubCommandBED.tranum);
		config.setTradev(SubCommandBED.tradev);
		config.setSnprate(SubCommandBED.snprate);
		config.setRetry(SubCommandBED.retry);

		// FASTQ sub command options
		config.setReadlen(SubCommandFASTQ.readlen);
		config.setTemplatelen(SubCommandFASTQ.templatelen);
		config.setTemplatedev(SubCommandFASTQ.templatedev);
		config.setDepth(SubCommandFASTQ.depth);
		config.setIndexid(SubCommandFASTQ.index_id);
		config.setQuality(SubCommandFASTQ.quality);
		config.setSaveDir(SubCommandFASTQ.save_dir);
		config.setPrefix(SubCommandFASTQ.prefix);

		// FASTA sub command options
		config.setFastaLineWidth(SubCommandFASTA.fasta_line_width);

		// verify file existence
		String fasta_file_name = config.getFastaFileName();
		// The file name is non-null here, since every subcommand marks --fasta as required.
		File fasta = new File(fasta_file_name);
		// A missing or unreadable file is logged at ERROR, which the logging set up earlier always
		// shows, and the process exits.
		if ((fasta.exists() == false) || (fasta.canRead() == false))
		{
			this.logger.error("FASTA [" + fasta_file_name + "] is not exist or is not readble.");
			System.exit(-1);
		}

		if (fasta_file_name != null)
		{
			// The index is expected next to the FASTA with ".fai" added, so ref.fa needs
			// ref.fa.fai. Without it the process exits.
			String str_faidx = fasta_file_name + ".fai";
			File faidx = new File(str_faidx);
			if ((faidx.exists() == false) || (faidx.canRead() == false))
			{
				logger.error("There is no FASTA INDEX file.");
				logger.error("create [" + str_faidx + "]");
				System.exit(-1);
			}
		}
	}

	/**
	 * Exactly one branch runs, because parsing only accepts the four listed names.
	 */
	private void process_subcommand()
	{
		if (this.subcommand.equals("BED"))
		{
			// SVGenBed pulls all its settings from Configuration when it is constructed, so this
			// must follow checkParameters.
			SVGenBed genBed = new SVGenBed();
			genBed.mainProcess();
		}
		if (this.subcommand.equals("FASTA"))
		{
			SVGenFasta genFasta = new SVGenFasta();

			genFasta.mainProcess();
		}
		if (this.subcommand.equals("FASTQ"))
		{
			SVGenFastq genFastq = new SVGenFastq();

			genFastq.mainProcess();
		}
		if (this.subcommand.equals("NONN"))
		{
			SVGenNonn genNonn = new SVGenNonn();
			genNonn.mainProcess();
		}
	}

	/**
	 * setup log4j logger settings when command line arguments has settings to verbose INFO/DEBUG messages
	 */
	private void configure_log()
	{
		// Only the chosen subcommand's statics can be set by parsing; the rest keep false. So
		// ORing across all four classes yields the flags of the chosen subcommand.
		boolean debug = (SubCommandBED.debug || SubCommandFASTA.debug || SubCommandFASTQ.debug || SubCommandNONN.debug);
		boolean short_debug = (SubCommandBED.short_debug || SubCommandFASTA.short_debug || SubCommandFASTQ.short_debug || SubCommandNONN.short_debug);
		boolean verbose = (SubCommandBED.verbose || SubCommandFASTA.verbose || SubCommandFASTQ.verbose || SubCommandNONN.verbose);
		boolean short_verbose = (SubCommandBED.short_verbose || SubCommandFASTA.short_verbose || SubCommandFASTQ.short_verbose || SubCommandNONN.short_verbose);

		Properties properties = new Properties();
		// Debug wins over verbose. At DEBUG the root logger writes only to the file, while verbose
		// and default modes also use both console appenders.
		if ((debug == true) || (short_debug == true))
		{
			properties.setProperty("log4j.rootLogger", "DEBUG, file");
		}
		else if ((verbose == true) || (short_verbose == true))
		{
			properties.setProperty("log4j.rootLogger", "INFO, stdout, stderr, file");
		}
		else
		{
			// By default only ERROR and FATAL reach any appender. Because of the level filters
			// below, they appear on stderr and in the file but not on stdout.
			properties.setProperty("log4j.rootLogger", "ERROR,stdout,stderr,file");
		}

		properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
		properties.setProperty("log4j.appender.stdout.Target", "System.out");

		// stdout takes only TRACE to WARN, so an INFO message goes to stdout and never to stderr.
		// This keeps output from being duplicated across the two streams.
		properties.setProperty("log4j.appender.stdout.filter.filter1", "org.apache.log4j.varia.LevelRangeFilter");
		properties.setProperty("log4j.appender.stdout.filter.filter1.LevelMin", "TRACE");
		properties.setProperty("log4j.appender.stdout.filter.filter1.LevelMax", "WARN");

		properties.setProperty("log4j.appender.stderr", "org.apache.log4j.ConsoleAppender");
		properties.setProperty("log4j.appender.stderr.layout", "org.apache.log4j.PatternLayout");
		properties.setProperty("log4j.appender.stderr.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
		properties.setProperty("log4j.appender.stderr.Target", "System.err");

		// stderr takes only ERROR and FATAL, splitting the levels with the stdout filter so that
		// each message goes to exactly one console stream.
		properties.setProperty("log4j.appender.stderr.filter.filter1", "org.apache.log4j.varia.LevelRangeFilter");
		properties.setProperty("log4j.appender.stderr.filter.filter1.LevelMin", "ERROR");
		properties.setProperty("log4j.appender.stderr.filter.filter1.LevelMax", "FATAL");

		properties.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
		// The log file name is relative, so svgen.log is created in the working directory. The
		// log4j FileAppender appends to it by default.
		properties.setProperty("log4j.appender.file.File", "svgen.log");
		properties.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
		properties.setProperty("log4j.appender.file.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");

		// Applies the assembled properties to log4j. Loggers already created, such as the one in
		// this class, then follow the new root level and appenders.
		PropertyConfigurator.configure(properties);
	}
}
