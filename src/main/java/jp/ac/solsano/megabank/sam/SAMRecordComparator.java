/*
 * Orders SAM records by alignment start, then reference index, then read name, returning 0 only
 * for the same object or for records equal on all three keys.
 */
package jp.ac.solsano.megabank.sam;

import java.util.Comparator;

import net.sf.samtools.SAMRecord;

public class SAMRecordComparator implements Comparator<SAMRecord> {

	@Override
	public int compare(SAMRecord r1, SAMRecord r2) {
		if (r1 == r2){
			return 0;
		}

		int r1_start = r1.getAlignmentStart();
		int r2_start = r2.getAlignmentStart();
		// Only the sign of the difference is returned, not its size.
		int diff = r1_start - r2_start;
		
		if (diff > 0){
			return 1;
		}else if (diff < 0){
			return -1;
		}

		int r1_ri = r1.getReferenceIndex();
		int r2_ri = r2.getReferenceIndex();

		diff = r1_ri - r2_ri;
		if (diff > 0){
			return 1;
		}else if (diff < 0){
			return-1;
		}
		
		String r1_readName = r1.getReadName();
		String r2_readName = r2.getReadName();
		
		diff = r1_readName.compareTo(r2_readName);
		if (diff == 0){
			return 0;
		}else{
			return diff;
		}
	}

}
