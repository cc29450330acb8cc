/*
 * Stores LongArrayList entries by long position across 32 lists, with position pos kept in list
 * pos % 32 at index pos / 32. Positions may be added in any order.
 */
package jp.ac.solsano.megabank.tools.tst;

import com.carrotsearch.hppc.LongArrayList;

import java.util.ArrayList;
import java.util.List;

public class HugeLongArrayListList {

	long DIV = 32;

	List<List<LongArrayList>> contents;

	public HugeLongArrayListList() {
		contents = new ArrayList<List<LongArrayList>>();
		for (int i = 0; i < DIV; i++) {
			contents.add(new ArrayList<LongArrayList>());
		}
	}

	/**
	 * Example: pos 70 reads list 6, index 2; a slot that was only padded returns null.
	 */
	LongArrayList get(long pos) {
		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);

		return contents.get(cres).get(cpos);
	}

	public void add(LongArrayList data, long pos) {
		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);
		List<LongArrayList> stripe = contents.get(cres);
		// The stripe grows to hold cpos; slots skipped on the way stay null.
		while (stripe.size() <= cpos) {
			stripe.add(null);
		}
		stripe.set(cpos, data);
	}

}
