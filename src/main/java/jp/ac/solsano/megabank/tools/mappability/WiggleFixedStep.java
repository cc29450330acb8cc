/*
 * Holds one fixedStep block of a wiggle track: its chromosome, 1-based start, step, span and
 * values in order. toString writes the header line, then one value per line, then a blank line.
 * step and span stay 1 unless set, so each value covers one base.
 */
package jp.ac.solsano.megabank.tools.mappability;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class WiggleFixedStep {
	Logger logger = Logger.getLogger("WiggleFixedStep");
	private String chrom;
	private int start;
	private int step = 1;
	private int span = 1;
	private ArrayList<Integer> value_list;

	public WiggleFixedStep() {
		value_list = new ArrayList<Integer>();
	}

	public void setChrom(String value) {
		this.chrom = value;
	}

	public void setStart(int value) {
		this.start = value;
	}

	public void setStep(int value) {
		this.step = value;
	}

	public void setSpan(int value) {
		this.span = value;
	}

	public void add(int value) {
		value_list.add(new Integer(value));
	}

	/**
	 * Appends the values in array order after any already added.
	 */
	public void add(int[] values) {
		for (int value : values) {
			add(value);
		}
	}

	public String toString() {
		String s = "";
		s += "fixedStep";
		s += " chrom=" + chrom;
		s += " start=" + start;
		s += " step=" + step;
		s += " span=" + span;
		s += "\n";
		Iterator<Integer> i = value_list.iterator();
		while (i.hasNext()) {
			Integer val = i.next();
			s += val.toString() + "\n";
		}
		s += "\n";
		return s;
	}
}
