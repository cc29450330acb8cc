/*
 * Builds the small inputs and process harnesses that the tool tests share: random bases, a FASTA
 * with its .fai and .dict, plain and gzipped text, capture of System.out or System.err around a
 * call, and a run of a main class in a child JVM. Text is written and read as UTF-8, and the
 * writers return the file they were given, so a call such as write(tmp.newFile(...), text) can be
 * passed straight on as an argument.
 */
package jp.ac.solsano.megabank;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/** Small input files for the tools' tests. */
public class TestFiles {

	/**
	 * Draws each base uniformly from ACGT with the caller's Random, so a seeded Random gives the
	 * same string on every run.
	 */
	public static String randomBases(Random random, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append("ACGT".charAt(random.nextInt(4)));
		}
		return sb.toString();
	}

	/** Writes a FASTA (lines of 60 bases), its .fai and, for a name ending in .fa, the .dict. */
	public static File writeFasta(File file, Map<String, String> sequences) throws IOException {
		StringBuilder fasta = new StringBuilder();
		StringBuilder fai = new StringBuilder();
		StringBuilder dict = new StringBuilder("@HD\tVN:1.0\n");
		for (Map.Entry<String, String> e : sequences.entrySet()) {
			fasta.append('>').append(e.getKey()).append('\n');
			// The .fai offset is the position of the first base, taken after the header line is
			// appended. It equals the byte offset only because names and bases are ASCII, which
			// UTF-8 writes as one byte each.
			long offset = fasta.length();
			String seq = e.getValue();
			for (int i = 0; i < seq.length(); i += 60) {
				fasta.append(seq, i, Math.min(seq.length(), i + 60)).append('\n');
			}
			// Each .fai row declares 60 bases and 61 bytes per line, the extra byte being the
			// newline. A 150-base sequence, for example, is written as lines of 60, 60 and 30
			// bases.
			fai.append(e.getKey()).append('\t').append(seq.length()).append('\t').append(offset)
					.append("\t60\t61\n");
			dict.append("@SQ\tSN:").append(e.getKey()).append("\tLN:").append(seq.length()).append('\n');
		}
		if (file.getName().endsWith(".fa")) {
			// Only a trailing .fa is replaced, so ref.fa gets ref.dict beside it; for any other
			// suffix no dict is written.
			write(new File(file.getPath().replaceAll("\\.fa$", ".dict")), dict.toString());
		}
		write(file, fasta.toString());
		write(new File(file.getPath() + ".fai"), fai.toString());
		return file;
	}

	public static Map<String, String> sequences(String... nameAndBases) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Names and bases alternate, and an odd count throws ArrayIndexOutOfBoundsException on the
		// last name. LinkedHashMap keeps the given order, which becomes the order of the FASTA
		// records and the .fai rows.
		for (int i = 0; i < nameAndBases.length; i += 2) {
			map.put(nameAndBases[i], nameAndBases[i + 1]);
		}
		return map;
	}

	public static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static File writeGz(File file, String text) throws IOException {
		OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		// Closing finishes the gzip stream and writes its trailer before the file is returned.
		out.close();
		return file;
	}

	public static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public interface Run {
		void run() throws Exception;
	}

	/** what run printed on System.err */
	public static String stderrOf(Run run) throws Exception {
		return capture(false, run);
	}

	/** what run printed on System.out */
	public static String stdoutOf(Run run) throws Exception {
		return capture(true, run);
	}

	/**
	 * Swaps the chosen stream for an autoflushing one that writes into a buffer, then runs the
	 * code. The finally block restores the original even when run throws; the exception then
	 * propagates and nothing is returned.
	 */
	private static String capture(boolean stdout, Run run) throws Exception {
		PrintStream original = stdout ? System.out : System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true, "UTF-8");
		if (stdout) {
			System.setOut(capture);
		} else {
			System.setErr(capture);
		}
		try {
			run.run();
		} finally {
			capture.flush();
			if (stdout) {
				System.setOut(original);
			} else {
				System.setErr(original);
			}
		}
		return buffer.toString("UTF-8");
	}

	/**
	 * runs main in a JVM of its own, as from the command line, with its standard output in stdout
	 * (or on this one's for null), and returns the exit status
	 */
	public static int java(File stdout, Class<?> main, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<String>();
		// The child uses the same java binary and class path as the test JVM, so it sees the same
		// compiled classes.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(main.getName());
		command.addAll(java.util.Arrays.asList(args));
		// inheritIO shares stderr, and stdout unless it is redirected, with this JVM. waitFor
		// blocks until the child ends and returns its exit status.
		ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
		if (stdout != null) {
			builder.redirectOutput(stdout);
		}
		return builder.start().waitFor();
	}

	public static String reverseComplement(String seq) {
		StringBuilder sb = new StringBuilder();
		// Walks from the last character back and maps each one through the paired strings at the
		// same index, keeping case; for example AACg gives cGTT. Any other character gives indexOf
		// -1, and charAt then throws StringIndexOutOfBoundsException.
		for (int i = seq.length() - 1; i >= 0; i--) {
			sb.append("TGCAtgca".charAt("ACGTacgt".indexOf(seq.charAt(i))));
		}
		return sb.toString();
	}
}
