/*
 * Collects fixedStep blocks for one wiggle track and renders them as text. Callers add blocks in
 * the order they should appear, set the track name, and call write2file, which writes toString's
 * output. The text is one track line, built from name and description plus fixed visibility and
 * maxHeightPixels settings, followed by every block in insertion order. The display fields marked
 * unused do not appear in the output.
 */
package jp.ac.solsano.megabank.tools.mappability;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Wiggle {

	Logger logger = Logger.getLogger("Wiggle");

	/**
	 * constructor.
	 */
	public Wiggle() {
		logger.debug("Wiggle constructor");
	}

	/**
	 * Each constant prints as its own name, matching the wiggle section keywords.
	 */
	enum Type {
		variableStep {
			public String toString() {
				return "variableStep";
			}
		},
		fixedStep {
			public String toString() {
				return "fixedStep";
			}
		}
	};

	enum Visibility {
		/**
		 * Each constant prints as its number, e.g. full prints "2".
		 */
		full(2), dense(1), hide(0);
		Visibility(int n) {
			value = n;
		}

		private int value;

		public String toString() {
			String s = value + "";
			return s;
		}
	};

	private String name = "User Track";
	private String description = "User Supplied Track";
	@SuppressWarnings("unused")
	private Visibility visibility = Visibility.hide;
	@SuppressWarnings("unused")
	private int[] color = { 255, 255, 255 };
	@SuppressWarnings("unused")
	private int[] altColor = { 128, 128, 128 };
	@SuppressWarnings("unused")
	private int priority = 100;
	@SuppressWarnings("unused")
	private boolean autoScale = true;
	@SuppressWarnings("unused")
	private boolean alwaysZero = false;
	@SuppressWarnings("unused")
	private boolean gridDefault = false;
	@SuppressWarnings("unused")
	private int[] maxHeightPixels = { 128, 128, 11 };
	@SuppressWarnings("unused")
	private String graphType = "bar"; // "bar | points";
	@SuppressWarnings("unused")
	private int[] viewLimits = { 0, 0 }; // eg. 0:20
	@SuppressWarnings("unused")
	private int[] viewLimitsMax = { 0, 0 }; // eg. 0:25
	@SuppressWarnings("unused")
	private double yLineMark = 0.0;
	@SuppressWarnings("unused")
	private boolean yLineOnOff = false;
	@SuppressWarnings("unused")
	private String windowingFunction = "maximum"; // "maximum | mean | minimum"
	@SuppressWarnings("unused")
	private boolean smoothingWindow = false; // "off"
	@SuppressWarnings("unused")
	private int smoothingWindowSize = 0; // "2"
	@SuppressWarnings("unused")
	private String transformFunc = "NONE"; // "LOG2 | LOG10";
	@SuppressWarnings("unused")
	private String wigColorBy = ""; // "valE.g_positive | neg"

	private List<Integer> spanList;

	private Type type = Type.fixedStep;
	ArrayList<WiggleFixedStep> fixed_list = new ArrayList<WiggleFixedStep>();

	/**
	 * add(WiggleFixedStep step).
	 * @param step WiggleFixedStep
	 */
	public void add(WiggleFixedStep step) {
		fixed_list.add(step);
	}

	/**
	 * toString().
	 * @return String
	 */
	public String toString() {
		// Visibility and height are written here as literal text, not taken from the fields, and
		// the whole document is built as one String in memory before it is written.
		String s = "";
		s += "track type=wiggle_0 ";
		s += "name=\"" + name + "\" ";
		s += "description=\"" + description + "\" ";
		s += "visibility=full ";
		s += "maxHeightPixels=200:150:1 ";
		s += "\n";
		Iterator<WiggleFixedStep> i = fixed_list.iterator();
		while (i.hasNext()) {
			WiggleFixedStep fixedStep = i.next();
			s += fixedStep.toString();
		}
		s += "\n";
		return s;
	}

	/**
	 * setName(String value).
	 * @param value String
	 */
	public void setName(String value) {
		name = value;
	}

	/**
	 * write2file(String wig_file_name).
	 * @param wig_file_name String
	 */
	public void write2file(String wig_file_name) {
		// The file is created or overwritten; an IOException is only printed, so the caller gets
		// no sign of a failed write.
		try {
			File file = new File(wig_file_name);
			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new FileWriter(file)));
			writer.write(this.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
