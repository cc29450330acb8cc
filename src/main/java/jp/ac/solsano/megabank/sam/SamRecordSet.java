/*
 * Implements a Set of SAMRecord by passing every operation to a TreeSet ordered with
 * SAMRecordComparator, so iteration runs by alignment start, then reference index, then read name.
 * Membership is decided by that comparator rather than by equals, so contains and remove match any
 * record with the same three keys.
 */
package jp.ac.solsano.megabank.sam;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.sf.samtools.SAMRecord;

public class SamRecordSet implements Set<SAMRecord>{
	TreeSet<SAMRecord> fSamRecordSet;

	public SamRecordSet(){
		fSamRecordSet = new TreeSet<SAMRecord>(new SAMRecordComparator());
	}
	
	@Override
	public int size() {
		return fSamRecordSet.size();
	}

	@Override
	public boolean isEmpty() {
		return fSamRecordSet.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return fSamRecordSet.contains(o);
	}

	@Override
	public Iterator<SAMRecord> iterator() {
		return fSamRecordSet.iterator();
	}

	@Override
	public Object[] toArray() {
		return fSamRecordSet.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return fSamRecordSet.toArray(array);
	}

	@Override
	public boolean add(SAMRecord e) {
		// Returns false and keeps the stored record when one with the same alignment start,
		// reference index and read name is already present.
		return fSamRecordSet.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return fSamRecordSet.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return fSamRecordSet.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends SAMRecord> c) {
		return fSamRecordSet.addAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return fSamRecordSet.retainAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return fSamRecordSet.removeAll(c);
	}

	@Override
	public void clear() {
		fSamRecordSet.clear();
	}

}
