/*
 * Converts a target and a control BED file into bedGraph tracks of binned scores over the regions
 * listed in the non_n BED file. main parses the options with args4j and splits the interval list,
 * then prints the settings. run then makes two passes. The first totals the target and control
 * base scores inside the non_n regions to get per-million normalization factors. The second runs
 * once per interval: it reopens the readers and has writeRangeTable write one bedGraph for each
 * CALCTARGET. Each writer keeps a pending run (start, end, score) so that equal neighbouring bins
 * merge into one line, and finished files can be tiled to TDF with igvtools.
 */
package jp.ac.solsano.megabank.tools.bed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Bed2SignalBedGraph {

	@Option(name = "-j", aliases = { "--jobcount" }, usage = "set parallel job size. If not defined, run as one job. The parameter is useful with the combination of grid engine.")
	private Integer fJobCount = 1;

	@Option(name = "-h", aliases = { "--help" }, usage = "print usage message and exit.")
	private boolean fUsageFlag;

	/**
	 * Each comma-separated value becomes an entry in fIntervalList, and each entry produces its
	 * own full set of output files.
	 */
	@Option(name = "-i", aliases = { "--interval" }, usage = "bedgraph intervals (default 50). You can specify multiple intervals like 50,100")
	private String fIntervals = "50";

	/**
	 * Half-width of the window built around each bin centre; with interval 50 and length 200, bin
	 * 0 reads the window [25-200, 25+200] = [-175, 225].
	 */
	@Option(name = "-t", aliases = { "--templateLength" }, usage = "template length (default 200).")
	private Integer fTemplateLength = 200;

	@Option(required = true, name = "-b", aliases = { "--bed" }, usage = "input target bed file.")
	private String fBedTargetFile;

	@Option(required = false, name = "-p", aliases = { "--prefix" }, usage = "prefix of outputfile name.")
	private String fPrefix = "";

	@Option(required = true, name = "-c", aliases = { "--control" }, usage = "input control bed file.")
	private String fBedControlFile;

	@Option(required = true, name = "-o", aliases = { "--output" }, usage = "specify output bedgraph dir.")
	private String fOutputDir;

	@Option(required = false, name = "-igvtools", aliases = { "--igvtools" }, usage = "specify igvtools path.")
	private String fIGVTools = "/home/ngs/bin/igvtools";

	@Option(required = false, name = "-genome", aliases = { "--genome" }, usage = "specify genome path for igvtools.")
	private String fIGVToolsGenome = "/home/ngs/tools/IGVTools/genomes/mm9.genome";

	@Option(required = false, name = "-m", aliases = { "--calcmethod" }, usage = "specify calculation method (simple or ascore) (default:ascore)")
	private String fCalcType = "ascore";

	@Option(required = false, name = "-f", aliases = { "--full" }, usage = "generated wig contains all intervals. If the interval is 10 and the value is same in next interavl then these entries are merged into one line.")
	private boolean fFullFormat;

	@Option(required = true, name = "-n", aliases = { "--non_n" }, usage = "specify non_n genomic positions.")
	private String fNonN;

	@Option(name = "-tdf", aliases = { "--tdf" }, usage = "create tdf")
	private boolean fCreateTDF = false;

	/**
	 * Filled only by processCommand; if that is not called first, run loops over no intervals and
	 * writes nothing.
	 */
	private List<Integer> fIntervalList = new ArrayList<Integer>();

	/**
	 * Returns 1 on a parse error, including a missing required -b, -c, -o or -n, or when -h is
	 * given; main stops on 1.
	 */
	public int parseCommand(String[] args) {
		CmdLineParser parser = new CmdLineParser(this);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException ex) {
			ex.printStackTrace();
			return 1;
		}
		if (fUsageFlag) {
			parser.printUsage(System.out);
			return 1;
		}
		return 0;
	}

	public void optionStatus() {
		System.out.println("jobCount:\t" + fJobCount);
		System.out.println("h:\t" + fUsageFlag);
		System.out.println("intervals:\t" + fIntervals);
		System.out.println("input target bed:\t" + fBedTargetFile);
		System.out.println("input control bed:\t" + fBedControlFile);
		System.out.println("output wig:\t" + fOutputDir);
		System.out.println("calctype:\t" + fCalcType);
		System.out.println("nonn:\t" + fNonN);
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a non-numeric piece, e.g. the empty middle
	 * piece of "50,,100".
	 */
	public void processCommand() {
		String[] intervals = fIntervals.split(",");
		for (String interval : intervals) {
			fIntervalList.add(Integer.parseInt(interval));
		}
	}

	/**
	 * Order matters: processCommand must fill fIntervalList before run iterates it.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		Bed2SignalBedGraph app = new Bed2SignalBedGraph();
		if (app.parseCommand(args) == 1) {
			return;
		}
		app.processCommand();
		app.optionStatus();
		app.run();
	}

	/**
	 * Normalization factor = NORMALIZECOUNT / total; a total of 2,000,000 gives 0.5.
	 */
	static double NORMALIZECOUNT = 1000000;

	public void memoryStatus() {
		long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		System.out.println("Memory Usage:" + total + "M");
	}

	BedReader2 fTargetBed;
	BedReader2 fControlBed;
	BedReader2 fNonNBed;

	double fNormalizeCountForControl;
	double fNormalizeCountForTarget;
	/**
	 * Current bin width; set in run before prepareBedGraphWriters and writeRangeTable, which both
	 * read it.
	 */
	int fInterval;

	public void run() throws FileNotFoundException {
		System.out.println("now loading " + fNonN);
		fNonNBed = new BedReader2(fNonN);
		fTargetBed = new BedReader2(fBedTargetFile);
		fControlBed = new BedReader2(fBedControlFile);
		long totalTargetBases = 0;
		long totalControlBases = 0;
		// count total bases.
		int counter = 0;
		while (fNonNBed.hasNext()) {
			BedData bed = fNonNBed.next();
			bed.dump();
			totalTargetBases += fTargetBed.intersectBaseScores(bed);
			totalControlBases += fControlBed.intersectBaseScores(bed);
			counter++;
		}
		System.out.println("totalTargetBases:" + totalTargetBases);
		System.out.println("totalControlBases:" + totalControlBases);
		fNonNBed.close();
		fTargetBed.close();
		fControlBed.close();
		// A zero total falls back to a factor of 1.0 instead of dividing by zero.
		fNormalizeCountForTarget = totalTargetBases != 0 ? NORMALIZECOUNT / totalTargetBases : 1.0;
		fNormalizeCountForControl = totalControlBases != 0 ? NORMALIZECOUNT / totalControlBases : 1.0;

		//each interval
		for (Integer interval : fIntervalList) {
			// The first pass consumed these readers, so every interval reopens them, this time
			// with the extra true argument.
			fNonNBed = new BedReader2(fNonN, true);
			fTargetBed = new BedReader2(fBedTargetFile, true);
			fControlBed = new BedReader2(fBedControlFile, true);
			fInterval = interval;
			// Created after fInterval is set because the interval is part of each file name.
			List<BedGraphWriter> writers = prepareBedGraphWriters(fOutputDir, fPrefix);
			int tcounter = 0;
			while (fNonNBed.hasNext()) {
				BedData bed = fNonNBed.next();
				tcounter++;
				System.out.println("now processing..." + String.format("%.1f", tcounter * 100.0 / counter) + "%");
				bed.dump();
				writeRangeTable(bed, fTargetBed, fControlBed, writers);
			}
			fNonNBed.close();
			fTargetBed.close();
			fControlBed.close();
			memoryStatus();

			System.out.println("now loading " + fBedTargetFile);
			System.out.println("now loading " + fBedControlFile);
			memoryStatus();

			// The stream is closed before generateTDF so that igvtools reads a flushed, complete
			// file.
			for (BedGraphWriter writer : writers) {
				if (writer.out != null && writer.out != System.out) {
					writer.out.close();
					System.out.println("closing output file:" + writer.ofile);
				}
				if (fCreateTDF) {
					writer.generateTDF();
				}
			}
		}

	}

	public List<BedGraphWriter> prepareBedGraphWriters(String outputDir) {
		return prepareBedGraphWriters(outputDir, "", null);
	}

	public List<BedGraphWriter> prepareBedGraphWriters(String outputDir, String prefix) {
		return prepareBedGraphWriters(outputDir, prefix, null);
	}

	/**
	 * A null calcTargets means every CALCTARGET. Files are named
	 * dir/prefix-name-interval.bedgraph, e.g. "out/s1-iscore-50.bedgraph". If a file cannot be
	 * opened, the writer is still added with a null out, and the per-bin loop in writeRangeTable
	 * skips it.
	 */
	public List<BedGraphWriter> prepareBedGraphWriters(String outputDir, String prefix, List<CALCTARGET> calcTargets) {
		if (calcTargets == null) {
			calcTargets = CALCTARGET.getDefaultCalcTargets();
		}
		List<BedGraphWriter> writers = new ArrayList<>();
		for (CALCTARGET target : calcTargets) {
			BedGraphWriter writer = new BedGraphWriter();
			writer.ofile = outputDir + File.separator + prefix + "-" + target.getLowerName() + "-" + fInterval + ".bedgraph";
			writer.calcTarget = target;
			// BEFORE_INITIALIZE marks that no run has been started yet.
			writer.prevStartPos = BEFORE_INITIALIZE;
			try {
				System.out.println("Now writing to " + writer.ofile);
				writer.out = new PrintStream(new FileOutputStream(writer.ofile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			writers.add(writer);
		}
		return writers;
	}

	/**
	 * Per-output state: prevStartPos, prevEndPos and prevScore describe the run of equal scores
	 * not yet printed.
	 */
	class BedGraphWriter {
		Integer prevStartPos;
		Integer prevEndPos;
		/**
		 * NaN means no score is pending; because NaN never equals itself, a NaN score never
		 * extends a run.
		 */
		double prevScore = Double.NaN;
		String ofile;
		PrintStream out;
		CALCTARGET calcTarget;

		/**
		 * Swaps ".bedgraph" for ".tdf" and runs "igvtools tile input output genome". It drains
		 * stdout fully, then stderr, then waits for the process; any failure is only printed.
		 */
		public void generateTDF() {
			String tdfFile = ofile.replace(".bedgraph", ".tdf");
			Runtime runtime = Runtime.getRuntime();
			try {
				String[] commands = { fIGVTools, "tile", new File(ofile).getAbsolutePath(),
						new File(tdfFile).getAbsolutePath(), fIGVToolsGenome };
				System.out.println(joinString(commands, " "));
				ProcessBuilder pb = new ProcessBuilder(commands);
				Process p = pb.start();
				InputStream is = p.getInputStream();
				printInputStream(is);

				InputStream es = p.getErrorStream();
				printInputStream(es);

				p.waitFor();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Echoes each line until end of stream, then closes the reader even if reading fails.
	 */
	public static void printInputStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				System.out.println(line);
			}
		} finally {
			br.close();
		}
	}

	/**
	 * Leaves a trailing separator after the last element; the result is only used for logging.
	 */
	public String joinString(String[] data, String separator) {
		StringBuffer buf = new StringBuffer();
		for (String d : data) {
			buf.append(d).append(separator);
		}
		return buf.toString();
	}

	/**
	 * Each constant yields one output file whose name includes the constant's lowercased name.
	 */
	enum CALCTARGET {
		TARGET_ESCORE, CONTROL_ESCORE, TARGET_ESCORE_WS, CONTROL_ESCORE_WS, ISCORE, ISCORE_WS, TARGET_PLUS_SCORE, TARGET_MINUS_SCORE, CONTROL_PLUS_SCORE, CONTROL_MINUS_SCORE;
		String getLowerName() {
			return this.name().toLowerCase();
		}
		static List<CALCTARGET> DEFAULT_CALC_TARGETS;
		/**
		 * Built lazily in declaration order and shared as one static list, so changing the
		 * returned list changes later defaults.
		 */
		static List<CALCTARGET> getDefaultCalcTargets() {
			if (DEFAULT_CALC_TARGETS == null) {
				DEFAULT_CALC_TARGETS = new ArrayList<>();
				for (CALCTARGET target : CALCTARGET.values()) {
					DEFAULT_CALC_TARGETS.add(target);
				}
			}
			return DEFAULT_CALC_TARGETS;
		}
	}
	
	/**
	 * log10 of the ratio: 2 over 0.02 gives 2. With Java doubles, 0/0 gives NaN, x/0 gives
	 * Infinity and 0/x gives -Infinity.
	 */
	class IScore {
		double calc(double target, double control) {
			return Math.log10(target / control);
		}
	}

	int BEFORE_INITIALIZE = -1;

	/**
	 * Cuts the range into fInterval-wide bins aligned to multiples of the interval, from fromID up
	 * to toID-1. For example, 120–370 at interval 50 gives fromID 2, toID 7 and five bins 100–150
	 * … 300–350; the tail past 350 is dropped. A range inside one bin has size 0 and writes
	 * nothing.
	 */
	public void writeRangeTable(BedData range, BedReader2 targetBedReader, BedReader2 controlBedReader, List<BedGraphWriter> writers) {

		int from = range.from;
		int to = range.to;
		int fromID = from / fInterval;
		int toID = to / fInterval;
		int size = toID - fromID;
		String chr = range.chr;
		if (size == 0) {
			return;
		}
		BedData tempBedData = new BedData();
		tempBedData.chr = chr;
		EValue evalue = new EValue();
		IScore iscore = new IScore();
		// without balance entire peaks.
		EValue escore_without_barance = new EValue();
		// A second EValue with scaling_factor 0 produces the _WS variants next to the default
		// ones.
		escore_without_barance.scaling_factor = 0;

		int basePos = fromID * fInterval;
		// Resetting here keeps runs from spanning two non_n regions.
		for (BedGraphWriter writer : writers) {
			writer.prevScore = Double.NaN;
			writer.prevStartPos = BEFORE_INITIALIZE;
			writer.prevEndPos = BEFORE_INITIALIZE;
		}

		for (int i = 0; i < size; i++) {
			// The window is centred on the bin middle; e.g. bin 100–150 with template 200 reads
			// -75 to 325.
			tempBedData.from = (fromID + i) * fInterval + fInterval / 2 - fTemplateLength;
			tempBedData.to = (fromID + i) * fInterval + fInterval / 2 + fTemplateLength;
			if ((i % 1000) == 0) {
				System.err.println("now processed:" + i + "/" + size);
			}

			double target_plus_score = 0;
			double target_minus_score = 0;
			double control_plus_score = 0;
			double control_minus_score = 0;

			// Reads are summed per strand, "+" and "-" separately, and any other strand value is
			// ignored; every returned record needs a non-null direction.
			for (BedData targetBedData : targetBedReader.intersect(tempBedData)) {
				if (targetBedData.sameDirection("+")) {
					target_plus_score += targetBedData.getScore();
				} else if (targetBedData.sameDirection("-")) {
					target_minus_score += targetBedData.getScore();
				}
			}
			for (BedData controlBedData : controlBedReader.intersect(tempBedData)) {
				// Control records are also filtered by BedData.intersect, which counts touching
				// ends as overlap.
				if (controlBedData.intersect(tempBedData)) {
					if (controlBedData.sameDirection("+")) {
						control_plus_score += controlBedData.getScore();
					} else if (controlBedData.sameDirection("-")) {
						control_minus_score += controlBedData.getScore();
					}
				}
			}

			// Each score is computed once per bin and shared by all writers.
			double target_escore = evalue.calc(target_plus_score, target_minus_score, fNormalizeCountForTarget);
			double control_escore = evalue.calc(control_plus_score, control_minus_score, fNormalizeCountForControl);
			double i_score = iscore.calc(target_escore, control_escore);

			double target_escore_ws = escore_without_barance.calc(target_plus_score, target_minus_score, fNormalizeCountForTarget);
			double control_escore_ws = escore_without_barance.calc(control_plus_score, control_minus_score, fNormalizeCountForControl);
			double i_score_ws = iscore.calc(target_escore_ws, control_escore_ws);

			// An equal score extends the pending run. The first bin of a region starts a run. Any
			// other score prints the pending run, unless its score is NaN, and starts a new one.
			// For example, scores 1,1,2 with basePos 100 print "100 200 1", and "200 250 2" is
			// flushed after the loop.
			for (BedGraphWriter bedGraphWriter : writers) {
				if (bedGraphWriter.out != null) {
					double currentScore = Double.NaN;
					switch (bedGraphWriter.calcTarget) {
					case CONTROL_ESCORE:
						currentScore = control_escore;
						break;
					case ISCORE:
						currentScore = i_score;
						break;
					case TARGET_ESCORE:
						currentScore = target_escore;
						break;
					case CONTROL_ESCORE_WS:
						currentScore = control_escore_ws;
						break;
					case ISCORE_WS:
						currentScore = i_score_ws;
						break;
					case TARGET_ESCORE_WS:
						currentScore = target_escore_ws;
						break;
					case TARGET_PLUS_SCORE:
						currentScore = target_plus_score;
						break;
					case CONTROL_PLUS_SCORE:
						currentScore = control_plus_score;
						break;
					case TARGET_MINUS_SCORE:
						currentScore = target_minus_score;
						break;
					case CONTROL_MINUS_SCORE:
						currentScore = control_minus_score;
						break;
					}

					// A NaN bin never matches, so each NaN bin starts its own run, and that run is
					// then never printed.
					if (currentScore == bedGraphWriter.prevScore) {
						bedGraphWriter.prevEndPos = basePos + (i + 1) * fInterval;
						continue;
					}
					if (bedGraphWriter.prevStartPos == BEFORE_INITIALIZE) { // initialize
						bedGraphWriter.prevStartPos = basePos + i * fInterval;
						bedGraphWriter.prevScore = currentScore;
						bedGraphWriter.prevEndPos = basePos + (i + 1) * fInterval;
						continue;
					}
					if (!Double.isNaN(bedGraphWriter.prevScore)) {
						bedGraphWriter.out.println(chr + "\t" + bedGraphWriter.prevStartPos + "\t" + bedGraphWriter.prevEndPos + "\t" + bedGraphWriter.prevScore);
					}
					bedGraphWriter.prevStartPos = basePos + i * fInterval;
					bedGraphWriter.prevEndPos = basePos + (i + 1) * fInterval;
					bedGraphWriter.prevScore = currentScore;
				}
			}
		}
		// Flushes the last pending run of the region.
		for (BedGraphWriter bedGraphWriter : writers) {
			if (!Double.isNaN(bedGraphWriter.prevScore)) { // last score
				bedGraphWriter.out.println(chr + "\t" + bedGraphWriter.prevStartPos + "\t" + bedGraphWriter.prevEndPos + "\t" + bedGraphWriter.prevScore);
			}
		}
	}
}
