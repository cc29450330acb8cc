/*
 * Compares genotype calls from an NGS VCF against calls from a SNP-array VCF and writes per-depth
 * tallies of how the two agree as a tab-separated table. The start method parses options, opens
 * the output writer (which writes the header at once) and the optional mismatch log, then runs one
 * comparison per parameter set. The set comes from the single-run options, from --list, or from
 * --listFile, processed in turn or by worker tasks that pull sets from the shared getNextParamSet.
 * Subclasses supply run, which is expected to drive compare, compareState and outputResult over a
 * count array from initializeInfoArray.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import jp.ac.solsano.megabank.tools.bed.BedData;
import jp.ac.solsano.megabank.tools.bed.BedReader2;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

/**
 * Subclasses implement the six-string run, getVersion and getMaxCategory; the shown code reads and
 * writes category 0 of the count array, so getMaxCategory must return at least 1.
 */
public abstract class VCFCallCheckBase {
	private static final boolean MY_DEBUG = false;
	public static final String DEFAULT_OUTPUT_FILE = "stdout";
	public static final String APPNAME = "VCFHeteroIntervalCounter";

	static final boolean DEFAULT_DEBUG_FLAG = false;
	static final boolean DEFAULT_LOGMISMATCH = false;
	
	public static String[] deplist = { "DEP", "DEP5", "DEP10", "DEP15", "DEP20" };
	public static final String DEFAULT_COMPINFO = "DEP";
	public static final String DEFAULT_ID = "ID";
	public static final String DEFAULT_NGSNAME = "NGS";
	public static final String DEFAULT_SNPARRAYNAME = "SNPARRAY";

	public static boolean DEFAULT_DEBUG = DEFAULT_DEBUG_FLAG;
	public static String DEFAULT_OUTPUT = DEFAULT_OUTPUT_FILE;
	public static final String COLUMN_NAME_INFO = "INFO";
	/**
	 * Depths are bucketed 0 to 100, and the last bucket collects every depth of 100 or more, so a
	 * depth of 150 is counted at 100.
	 */
	public static final int MAX_DEPTH = 100;
	public static final int CATEGORY_ID_FOR_SIMPLE_INFO = 0;

	public static final String SEPARATOR_FORMAT = ":";
	/**
	 * A parameter set is six strings in the order snparrayvcf, ngsvcf, compInfo, id, ngsname,
	 * snparrayname; --list must hold a multiple of six values and each --listFile line must split
	 * into exactly six.
	 */
	public static final int PARAM_LIST_FACTOR = 6; // divisor of paramList

	public static final String THREAD_AUTO = "auto";
	/**
	 * Only a numeric --thread is clamped to this value; "auto" takes the processor count without
	 * the cap.
	 */
	public static final int THREAD_MAX = 32;

	@Option(name = "--ngsvcf", usage = "ngsvcf: can be stdin")
	private String ngsVCF;
	@Option(name = "--snparrayvcf", usage = "snparray vcf")
	private String snparrayVCF;
	@Option(name = "--bed", usage = "used for site filtering")
	private String bed;
	@Option(name = "--output", usage = "output tsv file")
	private String output = DEFAULT_OUTPUT;
	@Option(name = "--id", usage = "id (used for a column name of output)")
	private String id = DEFAULT_ID;
	@Option(name = "--ngsname", usage = "ngs name (used for a column name of output)")
	private String ngsname = DEFAULT_NGSNAME;
	@Option(name = "--snparrayname", usage = "snparray name (used for a column name of output")
	private String snparrayname = DEFAULT_SNPARRAYNAME;
	@Option(name = "--compInfo", usage = "compare INFO field")
	private String compInfo = DEFAULT_COMPINFO;
	@Option(name = "--logMismatch", usage = "log mismatched position to file (default no output)")
	private boolean logMismatch = DEFAULT_LOGMISMATCH;
	@Option(name = "--info", usage = "add INFO column with the specified value")
	private String infoColumnValue;
	@Option(name = "--scale", usage = "Scale to fit into 0-100 scale (default 1)")
	private double SCALE = 1D;
	@Option(name = "--rescale", usage = "Rescale to fit into 0-100 scale (default no)")
	private boolean RESCALE = false;
	@Option(name = "--target", usage = "target entry in vcf record (info or format)")
	private TargetFieldInVCF TARGET = TargetFieldInVCF.info;
	@Option(name = "--list", handler = StringArrayOptionHandler.class, usage = "repetition of parameter set:[$snparrayvcf, $ngsvcf, $compInfo, $id, $ngsname, $snparrayname]")
	private String[] paramList;
	@Option(name = "--listFile", usage = "one line in this file indicates parameter set:[$snparrayvcf, $ngsvcf, $compInfo, $id, $ngsname, $snparrayname].")
	private String listFile;
	@Option(name = "--thread", usage = "number of thread or 'auto'")
	private String thread;
	@Option(name = "--debug", usage = "debug mode")
	private boolean debug = DEFAULT_DEBUG;

	private BufferedWriter writer;
	private BufferedWriter logMismatchWriter;
	private BufferedReader listReader;

	/**
	 * Stays 1 unless list mode is active and --thread is given; any value other than 1 switches
	 * start to the thread pool.
	 */
	private int threadNum = 1;
	/**
	 * Offset in paramList of the next unread set; it advances by six under paramLock.
	 */
	private int currentParamIndex = 0;
	/**
	 * Guards both the paramList cursor and listReader, so each caller of getNextParamSet gets a
	 * distinct parameter set.
	 */
	private Object paramLock = new Object();

	/**
	 * Maps both prefixed ("chr1") and bare ("1") contig names to the same number, with X, Y and M
	 * as 23, 24 and 25; it is handed to MVCFRecord.compare, whose sign steers the merge walk in
	 * compare.
	 */
	static Map<String, Integer> CHRIDMAP = new HashMap<String, Integer>();
	static {
		CHRIDMAP.put("chr1", 1);
		CHRIDMAP.put("chr2", 2);
		CHRIDMAP.put("chr3", 3);
		CHRIDMAP.put("chr4", 4);
		CHRIDMAP.put("chr5", 5);
		CHRIDMAP.put("chr6", 6);
		CHRIDMAP.put("chr7", 7);
		CHRIDMAP.put("chr8", 8);
		CHRIDMAP.put("chr9", 9);
		CHRIDMAP.put("chr10", 10);
		CHRIDMAP.put("chr11", 11);
		CHRIDMAP.put("chr12", 12);
		CHRIDMAP.put("chr13", 13);
		CHRIDMAP.put("chr14", 14);
		CHRIDMAP.put("chr15", 15);
		CHRIDMAP.put("chr16", 16);
		CHRIDMAP.put("chr17", 17);
		CHRIDMAP.put("chr18", 18);
		CHRIDMAP.put("chr19", 19);
		CHRIDMAP.put("chr20", 20);
		CHRIDMAP.put("chr21", 21);
		CHRIDMAP.put("chr22", 22);
		CHRIDMAP.put("chrX", 23);
		CHRIDMAP.put("chrY", 24);
		CHRIDMAP.put("chrM", 25);
		CHRIDMAP.put("1", 1);
		CHRIDMAP.put("2", 2);
		CHRIDMAP.put("3", 3);
		CHRIDMAP.put("4", 4);
		CHRIDMAP.put("5", 5);
		CHRIDMAP.put("6", 6);
		CHRIDMAP.put("7", 7);
		CHRIDMAP.put("8", 8);
		CHRIDMAP.put("9", 9);
		CHRIDMAP.put("10", 10);
		CHRIDMAP.put("11", 11);
		CHRIDMAP.put("12", 12);
		CHRIDMAP.put("13", 13);
		CHRIDMAP.put("14", 14);
		CHRIDMAP.put("15", 15);
		CHRIDMAP.put("16", 16);
		CHRIDMAP.put("17", 17);
		CHRIDMAP.put("18", 18);
		CHRIDMAP.put("19", 19);
		CHRIDMAP.put("20", 20);
		CHRIDMAP.put("21", 21);
		CHRIDMAP.put("22", 22);
		CHRIDMAP.put("X", 23);
		CHRIDMAP.put("Y", 24);
		CHRIDMAP.put("M", 25);
	}

	/**
	 * args4j fills the annotated fields of this instance, and the list-mode rules are then checked
	 * by hand. Each error prints usage to standard output and is rethrown so that start can stop
	 * before any file is opened.
	 */
	protected void parseArguments(String[] args) throws CmdLineException {
		CmdLineParser args_parser = new CmdLineParser(this);

		try {
			args_parser.parseArgument(args);
		} catch (CmdLineException e) {
			// if there's a problem in the command line,
			// you'll get this exception. this will report
			// an error message.
			System.err.println(e.getMessage());
			System.err.println("Example: java " + APPNAME
					+ " --ngsvcf <VCF> --snparrayvcf <VCF>");
			// print the list of available options
			args_parser.printUsage(System.out);
			throw e;
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err
					.println("--list $snparrayvcf, $ngsvcf, $compInfo, $id, $ngsname, $snparrayname");
			args_parser.printUsage(System.out);
			throw e;
		}

		// Without --list or --listFile only the single-run options apply, and --thread is ignored
		// with a warning.
		if (listFile == null && paramList == null) {
			if (thread != null) {
				System.err
						.println("[Warning]'--list is not specified, so --thread is disapplied.");
			}
		} else {
			// For example, 12 values form two sets, while 13 values are rejected here before any
			// work starts.
			if (paramList != null
					&& paramList.length % PARAM_LIST_FACTOR != 0) {
				System.err.println("[Error] Option '--list' is invalid.");
				System.err
						.println("[Error] --list $snparrayvcf, $ngsvcf, $compInfo, $id, $ngsname, $snparrayname");
				args_parser.printUsage(System.out);
				throw new IllegalArgumentException(
						"Option '--list' is invalid.");
			} else if (listFile != null && paramList != null) {
				System.err
						.println("[Warning] Both '--listFile' and '--list' are specified, so only '--list' is applied.");
				// Clearing listFile makes getNextParamSet read only from paramList and stops start
				// from opening the list file.
				listFile = null;
			}
			// Options that list mode ignores are collected for a warning. Only values that differ
			// from their defaults count, so a default compInfo, id or name is not reported, while
			// any given VCF path is.
			StringBuffer skippedOption = new StringBuffer();
			if (snparrayVCF != null) {
				skippedOption.append("--snparrayvcf,");
			}
			if (ngsVCF != null) {
				skippedOption.append("--ngsvcf,");
			}
			if (compInfo != null && !DEFAULT_COMPINFO.equals(compInfo)) {
				skippedOption.append("--compInfo,");
			}
			if (id != null && !DEFAULT_ID.equals(id)) {
				skippedOption.append("--id,");
			}
			if (ngsname != null && !DEFAULT_NGSNAME.equals(ngsname)) {
				skippedOption.append("--ngsname,");
			}
			if (snparrayname != null
					&& !DEFAULT_SNPARRAYNAME.equals(snparrayname)) {
				skippedOption.append("--snparrayname,");
			}

			// The substring call drops the trailing comma left by the last append.
			if (skippedOption.length() != 0) {
				System.err
						.println("[Warning] '--list' is specified, so options below are disapplied.");
				System.err
						.println("[Warning] ["
								+ skippedOption.substring(0,
										skippedOption.length() - 1) + "]");
			}

			if (thread != null) {
				if (THREAD_AUTO.equals(thread)) {
					threadNum = Runtime.getRuntime().availableProcessors();
				} else {
					boolean error = false;
					try {
						threadNum = Integer.parseInt(thread);
						// Zero or a negative count is an error, while 40 is lowered to 32 with a
						// warning; text such as "four" fails to parse and is treated like zero.
						if (threadNum < 1) {
							error = true;
						} else if (threadNum > THREAD_MAX) {
							System.err
									.println("[Warning] --thread num is over "
											+ THREAD_MAX + ". [" + threadNum
											+ "]");
							threadNum = THREAD_MAX;
						}
					} catch (NumberFormatException e) {
						error = true;
					}
					if (error) {
						System.err
								.println("[Error] Option '--thread' is invalid. ["
										+ thread + "]");
						System.err.println("[Error] --thread num or '"
								+ THREAD_AUTO + "'");
						args_parser.printUsage(System.out);
						throw new IllegalArgumentException(
								"Option '--thread' is invalid.");
					}
				}
			}
		}
	}

	/**
	 * Parse errors end the run quietly because parseArguments has already printed the message. The
	 * writer must be initialized before any run so that the header comes first, and the mismatch
	 * writer must follow it because it reads the same --output value.
	 */
	protected void start(String[] args) throws IOException {
		System.err.println("Appname:" + APPNAME);
		System.err.println("version:" + getVersion());
		System.err.println("");

		try {
			parseArguments(args);
		} catch (CmdLineException e) {
			return;
		} catch (IllegalArgumentException e) {
			return;
		}

		initializeWriter();
		initializeLogMismatchWriter();
		ExecutorService service = null;
		try {
			if (listFile == null && paramList == null) {
				// Single-run mode passes the command-line options straight through.
				run(snparrayVCF, ngsVCF, compInfo, id, ngsname, snparrayname);
			} else {
				if (listFile != null) {
					// The reader is opened only in list mode and only when --list was not also
					// given.
					this.listReader = new BufferedReader(new FileReader(
							new File(listFile)));
				}
				if (threadNum == 1) {
					String[] nextParamSet;
					while ((nextParamSet = getNextParamSet()) != null) {
						run(nextParamSet);
					}
				} else {
					System.err.println("threadNum : " + threadNum);
					// One task is submitted per pool thread. Each task keeps pulling sets until
					// getNextParamSet returns null, so all threads stay busy until the sets run
					// out.
					service = Executors.newFixedThreadPool(threadNum);
					@SuppressWarnings("unchecked")
					Future<Boolean>[] futures = new Future[threadNum];
					for (int cnt = 0; cnt < futures.length; cnt++) {
						futures[cnt] = service.submit(new VCFCallCheckTask(
								cnt + 1));
					}
					// Each future is awaited in turn. A failure in one task is printed, and the
					// remaining tasks are still awaited. Per-set failures are caught inside the
					// task, so get mainly throws when getNextParamSet itself throws, such as on a
					// malformed list line.
					for (int cnt = 0; cnt < futures.length; cnt++) {
						try {
							futures[cnt].get();
						} catch (Exception e) {
							System.err
									.println("Error occurred in parallel processing.");
							System.err.println(e.getMessage());
						}
					}
					System.err.println("All tasks finished.");
				}
			}
		} finally {
			// Cleanup runs even when a run throws; closing the writer also flushes any rows not
			// yet flushed.
			if (service != null) {
				service.shutdown();
			}
			if (listReader != null) {
				listReader.close();
			}
			if (writer != null) {
				writer.close();
			}
			if (logMismatchWriter != null) {
				logMismatchWriter.close();
			}
		}
	}

	/**
	 * Returns the next six-string set, or null once the source is exhausted. With 12 list values,
	 * the first call returns values 0 to 5, the second returns 6 to 11, and the third computes end
	 * 18, which exceeds 12, so it returns null.
	 */
	protected String[] getNextParamSet() throws IOException {
		synchronized (paramLock) {
			String[] result = null;
			if (paramList != null) {
				int end = currentParamIndex + PARAM_LIST_FACTOR;
				if (end <= paramList.length) {
					result = Arrays.copyOfRange(paramList, currentParamIndex,
							end);
					currentParamIndex = end;
				}
				return result;
			} else if (listReader != null) {
				String line = listReader.readLine();
				if (line != null) {
					// A line is trimmed and split on single spaces, so two adjacent spaces yield
					// an empty field. The line "a  b c d e f" then has seven fields and throws,
					// and an empty line yields one field and also throws rather than ending the
					// list.
					result = line.trim().split(" ");
					if (result.length != PARAM_LIST_FACTOR) {
						throw new IllegalArgumentException("listFile["
								+ listFile + "] is invalid. [" + line + "]");
					}
				}
			}
			return result;
		}
	}

	/**
	 * Output rows go to the main writer; every row is ended with "\n" whatever the platform.
	 */
	protected void writeLine(StringBuffer sb) throws IOException {
		writeLine(sb.toString());
	}

	protected void writeLine(String str) throws IOException {
		writeLine(str, this.writer);
	}

	protected void writeMismatchLine(StringBuffer sb) throws IOException {
		writeMismatchLine(sb.toString());
	}

	/**
	 * logMismatchWriter exists only when logging stayed enabled, so callers check isLogMismatch
	 * before writing through it.
	 */
	protected void writeMismatchLine(String str) throws IOException {
		writeLine(str, this.logMismatchWriter);
	}
	
	protected void writeLine(String str, BufferedWriter bw) throws IOException {
		bw.write(str + "\n");
	}

	protected void flushWriter() throws IOException {
		flush(this.writer);
	}

	protected void flushMismatchWriter() throws IOException {
		flush(this.logMismatchWriter);
	}

	private void flush(BufferedWriter bw) throws IOException {
		bw.flush();
	}

	/**
	 * Spreads a parameter set over the abstract run in the same order as the --list usage text.
	 */
	void run(String[] paramSet) throws IOException {
		run(paramSet[0], paramSet[1], paramSet[2], paramSet[3], paramSet[4],
				paramSet[5]);
	}

	abstract void run(String snparrayVCF, String ngsVCF, String compInfo,
			String id, String ngsname, String snparrayname) throws IOException;

	abstract String getVersion();

	abstract int getMaxCategory();

	/**
	 * The header has six fixed columns, then one column per VARIANTTYPE constant (17), then INFO
	 * when --info is set. The loop stops before the last variant type so that no trailing tab is
	 * written unless INFO follows. In outputResult the FILTER position receives compInfo.
	 */
	protected void outputHeader() throws IOException {
		StringBuffer line = new StringBuffer();
		line.append("DP\t");
		line.append("SNPTYPE\t");
		line.append("FILTER\t");
		line.append("ID\t");
		line.append("NGSNAME\t");
		line.append("SNPARRAYNAME\t");
		int j = 0;
		for (j = 0; j < VARIANTTYPE.values().length - 1; j++) {
			line.append(VARIANTTYPE.getVariantType(j) + "\t");
		}
		// outputs INFO column
		if (StringUtils.isEmpty(getInfoColumnValue())) {
			line.append(VARIANTTYPE.getVariantType(j));
		} else {
			line.append(VARIANTTYPE.getVariantType(j) + "\t");
			line.append(COLUMN_NAME_INFO);
		}
		writeLine(line);
	}

	protected int[][][][] initializeInfoArray() {
		// Dimensions are category, depth 0 to 100, variant type and SNP type; with one category
		// that is 1 × 101 × 17 × 3 = 5151 counters, all starting at zero.
		return new int[getMaxCategory()][MAX_DEPTH + 1][VARIANTTYPE.values().length][SNPTYPE
				.values().length];
	}

	protected void initializeWriter() throws IOException {
		// The literal "stdout" is the default --output and selects System.out; any other value is
		// opened as a file path.
		if (DEFAULT_OUTPUT_FILE.equals(getOutput())) {
			this.writer = new BufferedWriter(new OutputStreamWriter(System.out));
		} else {
			this.writer = new BufferedWriter(new FileWriter(new File(
					getOutput())));
		}
		outputHeader();
	}

	protected void initializeLogMismatchWriter() throws IOException {
		// The mismatch log is written beside the output file with a ".miss" suffix, so it is
		// turned off when output goes to standard output. Its header columns follow the field
		// order written by compareState.
		if (isLogMismatch()) {
			if (DEFAULT_OUTPUT_FILE.equals(getOutput())) {
				System.err
						.println("Set logMismatch false because --output is not specified.");
				setLogMismatch(false);
			} else {
				this.logMismatchWriter = new BufferedWriter(new FileWriter(
						getOutput() + ".miss"));
				this.logMismatchWriter
						.write("ID\tNGSNAME\tSNPARRAYNAME\tFAIL\tSAME\tSKIP\tCHR\tPOS\tNGS_REF\tNGS_ALT\tSNPARRAY_REF\tSNPARRAY_ALT\tNGS_GENOTYPE\tSNPARRAY_GENOTYPE\tTYPE\tSNPTYPE\tDEP\tDEP5\tDEP10\tDEP15\tDEP20\tGQ\tPL\tGT\tGTS\tGCS\tTH\tR\tX\tY\tXR\tYR\tBAF\tLRR\n");
			}
		}
	}

	protected BufferedReader initializeNgsVCFReader(String ngsVCF)
			throws IOException {
		// Gzip input is chosen by the ".gz" suffix alone. The loop consumes lines up to and
		// including the "#CHROM" column line, so the next readLine returns the first data record.
		// A file without that line leaves the reader at end of input.
		BufferedReader ngsVCFReader = ngsVCF.endsWith(".gz") ? new BufferedReader(
				new InputStreamReader(new GZIPInputStream(new FileInputStream(
						ngsVCF)))) : new BufferedReader(new FileReader(
				new File(ngsVCF)));
		String line;
		// skip header
		while ((line = ngsVCFReader.readLine()) != null) {
			if (line.matches("^#CHROM.*")) {
				break;
			}
		}
		return ngsVCFReader;
	}

	protected BufferedReader initializeOmniVCFReader(String snparrayVCF)
			throws IOException {
		// Opened and positioned exactly like the NGS reader: the "#CHROM" line is consumed, so the
		// next readLine yields the first data record.
		BufferedReader omniVCFReader = snparrayVCF.endsWith(".gz") ? new BufferedReader(
				new InputStreamReader(new GZIPInputStream(new FileInputStream(
						snparrayVCF)))) : new BufferedReader(new FileReader(
				new File(snparrayVCF)));
		String line;
		while ((line = omniVCFReader.readLine()) != null) {
			if (line.matches("^#CHROM.*")) {
				break;
			}
		}
		return omniVCFReader;
	}

	/**
	 * The entry of list that reaches furthest, or from when none reaches past it. A merged BED
	 * region is queried on with this entry, so a nested entry does not cut the region short.
	 */
	protected static BedData reachesFurthest(List<BedData> list, BedData from) {
		for (BedData data : list) {
			// The strict comparison keeps the earlier entry when two ends are equal.
			if (data.getEnd() > from.getEnd()) {
				from = data;
			}
		}
		return from;
	}

	protected BedReader2 initializeBedReader() throws IOException {
		BedReader2 bedReader = new BedReader2(getBed());
		// The reader is returned with caching switched off.
		bedReader.setCached(false);
		return bedReader;
	}

	/**
	 * Walks both position-sorted streams like a merge, reusing the two record objects, which the
	 * caller must already have loaded with their first records. A positive compare result advances
	 * only the array record, zero counts the pair and advances both, and a negative result
	 * advances only the NGS record. A false return from update ends the walk, so records left in
	 * the other stream are never counted. For example, with NGS at 100 and 200 and the array at
	 * 150 and 200, 100 against 150 advances NGS, 200 against 150 advances the array, and 200
	 * against 200 is counted.
	 */
	protected void compare(int[][][][] info, MVCFRecord ngsRecord,
			MVCFRecord omniRecord, BufferedReader ngsVCFReader,
			BufferedReader omniVCFReader, String compInfo, String id,
			String ngsname, String snparrayname) throws IOException {
		int ans;
		while (true) {
			ans = ngsRecord.compare(CHRIDMAP, omniRecord);
			if (ans > 0) {
				if (omniRecord.update(omniVCFReader.readLine())) {
					continue;
				} else {
					break;
				}
			} else if (ans == 0) {
				compareState(info, ngsRecord, omniRecord, compInfo, id,
						ngsname, snparrayname, CATEGORY_ID_FOR_SIMPLE_INFO,
						false);
			}
			if (ngsRecord.update(ngsVCFReader.readLine())) {
				if (ans == 0) {
					if (omniRecord.update(omniVCFReader.readLine())) {
						continue;
					} else {
						break;
					}
				} else if (ans < 0) {
					continue;
				}
			}
			break;
		}
	}

	/**
	 * Takes the depth-like value from compInfo, classifies the genotype pair and the NGS allele
	 * shape, and adds one to the matching counter. skipMismatch suppresses the log row.
	 */
	public void compareState(int[][][][] info, MVCFRecord ngsRecord,
			MVCFRecord omniRecord, String compInfo, String id, String ngsname,
			String snparrayname, int categoryIndex, boolean skipMismatch) {
		int dep;
		switch (TARGET) {
		case info:
			if (RESCALE) {
				dep = (int) (parseInfoFieldAsDouble(ngsRecord.getInfo(),
						compInfo) * SCALE);
			} else {
				// Without rescaling, a missing key counts as 0, and a non-integer value such as
				// 0.5 throws NumberFormatException.
				dep = parseInfoFieldAsInt(ngsRecord.getInfo(), compInfo);
			}
			break;
		case format:
			double formatValue = parseFormatFieldAsDouble(ngsRecord, compInfo);
			if (RESCALE) {
				dep = (int) (formatValue * SCALE);
			} else {
				// The format value is truncated, so 12.9 counts at depth 12.
				dep = (int) formatValue;
			}
			break;
		default:
			dep = 0;
		}
		if (isDebug()) {
			System.out.print(compInfo + ":" + dep + " ");
		}
		VARIANTTYPE type = checkGenotype(ngsRecord, omniRecord);
		SNPTYPE snpType = checkSNPType(ngsRecord, omniRecord);
		// A value of 99 stays in bucket 99, while 100 or 250 both land in bucket 100.
		if (dep > MAX_DEPTH - 1) {
			dep = MAX_DEPTH;
		}
		info[categoryIndex][dep][VARIANTTYPE.getPos(type)][SNPTYPE
				.getPos(snpType)]++;

		// Each counted site gets one log row whatever its type. A write failure is printed, and
		// counting continues.
		if (isLogMismatch() && !skipMismatch) {
			try {
				writeMismatchLine(id + "\t" + ngsname + "\t" + snparrayname
						+ "\t" + VARIANTTYPE.isFail(type) + "\t"
						+ VARIANTTYPE.isSame(type) + "\t"
						+ VARIANTTYPE.isSkip(type) + "\t"
						+ ngsRecord.getContig() + "\t"
						+ ngsRecord.getPosition() + "\t"
						+ ngsRecord.getReference() + "\t"
						+ ngsRecord.getAlternativeAlleles()[0] + "\t"
						+ omniRecord.getReference() + "\t"
						+ omniRecord.getAlternativeAlleles()[0] + "\t"
						+ type.getFirstGenotype() + "\t"
						+ type.getSecondGenotype() + "\t" + type + "\t"
						+ snpType + "\t"
						+ parseInfoFieldAsInt(ngsRecord.getInfo(), "DEP")
						+ "\t"
						+ parseInfoFieldAsInt(ngsRecord.getInfo(), "DEP5")
						+ "\t"
						+ parseInfoFieldAsInt(ngsRecord.getInfo(), "DEP10")
						+ "\t"
						+ parseInfoFieldAsInt(ngsRecord.getInfo(), "DEP15")
						+ "\t"
						+ parseInfoFieldAsInt(ngsRecord.getInfo(), "DEP20")
						+ "\t" + ngsRecord.getFirstSampleFormatInfo("GQ") + "\t"
						+ ngsRecord.getFirstSampleFormatInfo("PL") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("GT") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("GTS") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("GCS") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("TH") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("R") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("X") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("Y") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("XR") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("YR") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("BAF") + "\t"
						+ omniRecord.getFirstSampleFormatInfo("LRR"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Debug mode prints the raw counters for each depth. Otherwise, for each of the 3 SNP types,
	 * it writes 101 rows, one per depth, giving 303 rows per parameter set. Only category 0 is
	 * written. Flushing at the end pushes each set's rows out before the next set starts.
	 */
	protected void outputResult(int[][][][] info, String compInfo, String id,
			String ngsname, String snparrayname) throws IOException {
		StringBuffer line = new StringBuffer();
		if (isDebug()) {
			for (int i = 0; i <= MAX_DEPTH; i++) {
				line.append(compInfo + "=" + (i) + " ");
				for (int j = 0; j < VARIANTTYPE.values().length; j++) {
					line.append(VARIANTTYPE.getVariantType(j) + "=" + Arrays.toString(info[CATEGORY_ID_FOR_SIMPLE_INFO][i][j])
							+ " ");
				}
				writeLine(line);
				line.setLength(0);
			}
		} else {
			int variantCount = VARIANTTYPE.values().length;
			int snpCount = SNPTYPE.values().length;
			for (int k = 0; k < snpCount; k++) {
				int j = 0;
				if (StringUtils.isEmpty(getInfoColumnValue())) {
					for (int i = 0; i <= MAX_DEPTH; i++) {
						line.append(i + "\t");
						line.append(SNPTYPE.getVariantType(k) + "\t");
						line.append(compInfo + "\t");
						line.append(id + "\t");
						line.append(ngsname + "\t");
						line.append(snparrayname + "\t");
						for (j = 0; j < variantCount - 1; j++) {
							// The last count is written without a tab unless the INFO value
							// follows it.
							line.append(info[CATEGORY_ID_FOR_SIMPLE_INFO][i][j][k] + "\t");
						}
						line.append(info[CATEGORY_ID_FOR_SIMPLE_INFO][i][j][k]);
						writeLine(line);
						line.setLength(0);
					}
				} else {
					for (int i = 0; i <= MAX_DEPTH; i++) {
						line.append(i + "\t");
						line.append(SNPTYPE.getVariantType(k) + "\t");
						line.append(compInfo + "\t");
						line.append(id + "\t");
						line.append(ngsname + "\t");
						line.append(snparrayname + "\t");
						for (j = 0; j < variantCount; j++) {
							line.append(info[CATEGORY_ID_FOR_SIMPLE_INFO][i][j][k] + "\t");
						}
						line.append(getInfoColumnValue());
						writeLine(line);
						line.setLength(0);
					}
				}
			}
		}
		flushWriter();
	}

	/**
	 * A missing key gives 0; a present but non-numeric value such as "DEP=abc" throws
	 * NumberFormatException.
	 */
	public static Integer parseInfoFieldAsInt(String val, String key) {
		String info = parseInfoField(val, key);
		Integer intvalue = 0;

		if (!info.equals(null) && !"".equals(info)) {
			intvalue = Integer.parseInt(info);
		} else {
			intvalue = 0;
		}

		return intvalue;
	}

	public static double parseInfoFieldAsDouble(String val, String key) {
		String info = parseInfoField(val, key);
		double doubleValue = 0;
		if (!info.equals(null) && !"".equals(info)) {
			doubleValue = Double.parseDouble(info);
		} else {
			doubleValue = 0;
		}

		return doubleValue;
	}

	/**
	 * Splits INFO on ';' and each entry on '=', returning the value of the first entry whose key
	 * matches. For "DP=12;DEP5=7" with key DEP5, the result is "7". Flag entries such as "DB" and
	 * entries with two '=' signs are skipped, and a missing key gives an empty string.
	 */
	public static String parseInfoField(String val, String key) {
		String[] vals = val.split(";");
		String[] vs;
		for (String v : vals) {
			vs = v.split("=");
			if (vs.length == 2 && key.equals(vs[0])) {
				return vs[1];
			}
		}
		return "";
	}

	/**
	 * Finds the key's index in the colon-separated FORMAT column and reads the same index of the
	 * first sample. With FORMAT "GT:DP:GQ", sample "0/1:23:99" and key DP, the result is 23.0. A
	 * missing key or an empty value gives 0, and a sample with fewer fields than the index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double parseFormatFieldAsDouble(MVCFRecord vcfRecord,
			String key) {
		double doubleValue = 0;
		String[] formats = vcfRecord.getFormat().split(SEPARATOR_FORMAT);
		int index = -1;
		for (int cnt = 0; cnt < formats.length; cnt++) {
			if (key.equals(formats[cnt])) {
				index = cnt;
				break;
			}
		}

		if (index != -1) {
			String formatValueStr = vcfRecord.getSample(0).split(
					SEPARATOR_FORMAT)[index];
			if (!StringUtils.isEmpty(formatValueStr)) {
				doubleValue = Double.parseDouble(formatValueStr);
			}
		}
		return doubleValue;
	}

	/**
	 * The constant order fixes the last index of the count array and the row groups of
	 * outputResult; getPos returns the same position as the ordinal, and values().length for null.
	 */
	enum SNPTYPE {
		SNP, INS, DEL;

		static int getPos(SNPTYPE target) {
			int i = 0;
			for (SNPTYPE candidate : values()) {
				if (candidate == target) {
					return i;
				} else {
					i++;
				}
			}
			return i;
		}

		public static SNPTYPE getVariantType(int j) {
			return values()[j];
		}
	}

	enum GENOTYPE {
		REF, HET, ALT, NA;

		static int getPos(GENOTYPE target) {
			int i = 0;
			for (GENOTYPE candidate : values()) {
				if (candidate == target) {
					return i;
				} else {
					i++;
				}
			}
			return i;
		}

		public static GENOTYPE getVariantType(int j) {
			return values()[j];
		}

		/**
		 * Only the alleles "0" and "1" are recognised, in either order for HET. Any other allele,
		 * such as "2" in "1/2" or a single "." beside a number, gives NA.
		 */
		public static GENOTYPE getGenotype(String g1, String g2) {
			if (".".equals(g1) && ".".equals(g2)) {
				return NA;
			}

			if ("0".equals(g1) && "0".equals(g2)) {
				return REF;
			}
			if ("1".equals(g1) && "1".equals(g2)) {
				return ALT;
			}

			if (("1".equals(g1) && "0".equals(g2))
					|| ("0".equals(g1) && "1".equals(g2))) {
				return HET;
			}

			return NA;
		}
	}

	/**
	 * Each name pairs the NGS genotype with the array genotype, and the constant order fixes both
	 * the count index and the output columns. The name built by getVariantType exists for every
	 * pair of non-null GENOTYPE values. NA_NA is both same and skip, while pairs with only the
	 * array side NA, such as REF_NA, are none of same, fail or skip.
	 */
	enum VARIANTTYPE {
		NA_NA, REF_NA, HET_NA, ALT_NA, NA_REF, REF_REF, HET_REF, ALT_REF, NA_HET, REF_HET, HET_HET, ALT_HET, NA_ALT, REF_ALT, HET_ALT, ALT_ALT, SKIP;

		static VARIANTTYPE getVariantType(GENOTYPE g1, GENOTYPE g2) {
			return VARIANTTYPE.valueOf(g1.name() + "_" + g2.name());
		}

		static boolean isSkip(VARIANTTYPE type) {
			switch (type) {
			case NA_NA:
				return true;
			case NA_REF:
				return true;
			case NA_HET:
				return true;
			case NA_ALT:
				return true;
			case SKIP:
				return true;
			default:
				return false;
			}
		}

		static boolean isFail(VARIANTTYPE type) {
			switch (type) {
			case HET_REF:
				return true;
			case ALT_REF:
				return true;
			case REF_HET:
				return true;
			case ALT_HET:
				return true;
			case REF_ALT:
				return true;
			case HET_ALT:
				return true;
			default:
				return false;
			}
		}

		static boolean isSame(VARIANTTYPE type) {
			switch (type) {
			case NA_NA:
				return true;
			case REF_REF:
				return true;
			case HET_HET:
				return true;
			case ALT_ALT:
				return true;
			default:
				return false;
			}
		}

		static int getPos(VARIANTTYPE target) {
			int i = 0;
			for (VARIANTTYPE candidate : values()) {
				if (candidate == target) {
					return i;
				} else {
					i++;
				}
			}
			return i;
		}

		public static VARIANTTYPE getVariantType(int j) {
			return values()[j];
		}

		/**
		 * Returns the NGS half of the pair encoded in the constant's name; SKIP maps to NA.
		 */
		public GENOTYPE getFirstGenotype() {
			switch (this) {
			case NA_NA:
				return GENOTYPE.NA;
			case NA_REF:
				return GENOTYPE.NA;
			case NA_HET:
				return GENOTYPE.NA;
			case NA_ALT:
				return GENOTYPE.NA;
			case SKIP:
				return GENOTYPE.NA;
			case HET_REF:
				return GENOTYPE.HET;
			case HET_ALT:
				return GENOTYPE.HET;
			case HET_HET:
				return GENOTYPE.HET;
			case HET_NA:
				return GENOTYPE.HET;
			case ALT_REF:
				return GENOTYPE.ALT;
			case ALT_HET:
				return GENOTYPE.ALT;
			case ALT_ALT:
				return GENOTYPE.ALT;
			case ALT_NA:
				return GENOTYPE.ALT;
			case REF_HET:
				return GENOTYPE.REF;
			case REF_ALT:
				return GENOTYPE.REF;
			case REF_REF:
				return GENOTYPE.REF;
			case REF_NA:
				return GENOTYPE.REF;
			default:
				return GENOTYPE.NA;
			}

		}

		/**
		 * Returns the array half of the pair encoded in the constant's name; SKIP maps to NA.
		 */
		public GENOTYPE getSecondGenotype() {
			switch (this) {
			case NA_NA:
				return GENOTYPE.NA;
			case NA_REF:
				return GENOTYPE.REF;
			case NA_HET:
				return GENOTYPE.HET;
			case NA_ALT:
				return GENOTYPE.ALT;
			case SKIP:
				return GENOTYPE.NA;
			case HET_REF:
				return GENOTYPE.REF;
			case HET_ALT:
				return GENOTYPE.ALT;
			case HET_HET:
				return GENOTYPE.HET;
			case HET_NA:
				return GENOTYPE.NA;
			case ALT_REF:
				return GENOTYPE.REF;
			case ALT_HET:
				return GENOTYPE.HET;
			case ALT_ALT:
				return GENOTYPE.ALT;
			case ALT_NA:
				return GENOTYPE.NA;
			case REF_HET:
				return GENOTYPE.HET;
			case REF_ALT:
				return GENOTYPE.ALT;
			case REF_REF:
				return GENOTYPE.REF;
			case REF_NA:
				return GENOTYPE.NA;
			default:
				return GENOTYPE.NA;
			}
		}

	}

	/**
	 * The genotype is the first colon field of each record's first sample, split on '/' or '|'.
	 * For example, NGS "0|1:..." against array "1/1:..." gives HET and ALT, so HET_ALT. The array
	 * record's contig is compared with the three prefixed names exactly as written.
	 */
	public VARIANTTYPE checkGenotype(MVCFRecord ngsRecord, MVCFRecord omniRecord) {
		VARIANTTYPE type = null;
		String ngsFormat = ngsRecord.getSample(0);
		String omniFormat = omniRecord.getSample(0);
		String[] f1 = ngsFormat.split(SEPARATOR_FORMAT);
		String[] fg1 = f1[0].split("[/|]");
		String[] f2 = omniFormat.split(SEPARATOR_FORMAT);
		String[] fg2 = f2[0].split("[/|]");

		if ("chrX".equals(omniRecord.getContig())
				|| "chrY".equals(omniRecord.getContig())
				|| "chrM".equals(omniRecord.getContig())) {

			type = VARIANTTYPE.SKIP;
		} else {
			
			if (isDebug()) {
				System.out.print(ngsRecord.getContig() + " "
					+ ngsRecord.getPosition() + " " + ngsRecord.getReference()
					+ " " + ngsRecord.getAlternativeAlleles()[0] + " "
					+ omniRecord.getAlternativeAlleles()[0] + " ");
			}
			// Calls that do not split into exactly two alleles, such as a haploid "0" or a bare
			// ".", are classified as SKIP.
			if (fg1.length == 2 && fg2.length == 2) {
				String x0 = fg1[0];
				String x1 = fg1[1];
				String y0 = fg2[0];
				String y1 = fg2[1];
				if (isDebug()) {
					System.out.print(x0 + "/" + x1 + "<=>" + y0 + "/" + y1
							+ " ");
				}
				GENOTYPE ngsGenotype = GENOTYPE.getGenotype(x0, x1);
				GENOTYPE omniGenotype = GENOTYPE.getGenotype(y0, y1);
				type = VARIANTTYPE.getVariantType(ngsGenotype, omniGenotype);
			} else {
				if (isDebug()) {
					System.err.println("skip:" + ngsFormat + "<=>" + omniFormat);
				}
				type = VARIANTTYPE.SKIP;
			}
		}
		if (isDebug()) {
			System.out.print(type + " " + VARIANTTYPE.isFail(type) + " "
					+ VARIANTTYPE.isSame(type) + " "
					+ VARIANTTYPE.isSkip(type) + "\n");
		}

		return type;

	}

	public boolean isSNP(String[] vals) {
		if (vals.length > 1) {
			return false;
		}
		if (vals[0].length() > 1) {
			return false;
		}
		return true;
	}

	/**
	 * Only the NGS record is examined, by comparing the length of its first alternate allele with
	 * the reference length. REF A with ALT AT gives INS, REF AT with ALT A gives DEL, and REF AC
	 * with ALT GT gives SNP.
	 */
	protected SNPTYPE checkSNPType(MVCFRecord ngsRecord, MVCFRecord omniRecord) {
		int ngsAltLength = ngsRecord.getAlternativeAlleles()[0].length();
		int ngsRefLength = ngsRecord.getReference().length();
		if (ngsAltLength == ngsRefLength) {
			return SNPTYPE.SNP;
		}
		if (ngsAltLength > ngsRefLength) {
			return SNPTYPE.INS;
		}
		return SNPTYPE.DEL;
	}

	/**
	 * Joins the set as "[a,b,c]" for error messages, dropping the trailing comma.
	 */
	protected String toParamString(String[] paramSet) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int cnt = 0; cnt < paramSet.length; cnt++) {
			sb.append(paramSet[cnt]);
			sb.append(",");
		}
		return sb.substring(0, sb.length() - 1) + "]";
	}
	
	public String getBed() {
		return bed;
	}

	public String getOutput() {
		return output;
	}

	public boolean isLogMismatch() {
		return logMismatch;
	}

	public void setLogMismatch(boolean logMismatch) {
		this.logMismatch = logMismatch;
	}

	public String getInfoColumnValue() {
		return infoColumnValue;
	}

	public double getSCALE() {
		return SCALE;
	}

	public boolean isRESCALE() {
		return RESCALE;
	}

	public TargetFieldInVCF getTARGET() {
		return TARGET;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * The constant names are the values accepted by --target.
	 */
	enum TargetFieldInVCF {
		info, format
	}

	/**
	 * A worker that runs against the outer instance, pulling sets until getNextParamSet returns
	 * null. A failing set is reported and marks the result false, and the loop moves on to the
	 * next set. start waits on the returned Boolean but does not inspect it, and id appears only
	 * in the finish message.
	 */
	class VCFCallCheckTask implements Callable<Boolean> {
		private int id;

		VCFCallCheckTask(int id) {
			this.id = id;
		}

		@Override
		public Boolean call() throws Exception {
			boolean result = true;
			String[] paramSet;
			while ((paramSet = getNextParamSet()) != null) {
				try {
					run(paramSet);
				} catch (Exception e) {
					System.err.println("Error occurred. "
							+ toParamString(paramSet));
					result = false;
				}
			}
			System.err.println("Task_" + id + " finished.");
			return result;
		}
	}
}
