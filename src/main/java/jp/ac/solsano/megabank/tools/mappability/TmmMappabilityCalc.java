/*
 * Builds a per-base coverage track from a BAM file and writes it as a wiggle file beside it. For
 * each reference sequence in the header, processMain scans every record of the file again and adds
 * one to each base covered by records on that sequence. addFixedStep2Wiggle turns those counts
 * into fixedStep blocks on one shared Wiggle, which is written once after all sequences. The BAM
 * name is copied from the config singleton when the object is created, so it must be set before
 * construction.
 */
package jp.ac.solsano.megabank.tools.mappability;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

import org.apache.log4j.Logger;

public class TmmMappabilityCalc {

	Logger logger = Logger.getLogger("TmmMappabilityCalc");
	TmmMappabilityConfig config = TmmMappabilityConfig.getInstance();
	String bam_file_name = config.getBamFileName();

	public TmmMappabilityCalc() {
	}

	public void processMain() {
		SAMFileReader reader = new SAMFileReader(new File(bam_file_name));
		SAMFileHeader header = reader.getFileHeader();
		SAMSequenceDictionary dictionary = header.getSequenceDictionary();
		List<SAMSequenceRecord> seq_list = dictionary.getSequences();

		Iterator<SAMSequenceRecord> seq_list_iterator = seq_list.iterator();

		Wiggle wiggle = new Wiggle();
		wiggle.setName("Mappability");

		while (seq_list_iterator.hasNext()) {
			SAMSequenceRecord seq_record = seq_list_iterator.next();
			int seq_record_size = seq_record.getSequenceLength();
			String sequenceName = seq_record.getSequenceName();

			logger.debug("SAMSequenceRecord " + seq_record.getSequenceIndex()
					+ ":" + seq_record.getSequenceName() + ":"
					+ seq_record.getSequenceLength());

			// seq_record_sizeの大きさの整数配列を作成し，全ての要素を0で初期化する
			int[] hit_counter = new int[seq_record_size];
			// A fresh iterator per sequence means the whole BAM is read once for every reference
			// sequence.
			SAMRecordIterator record_iterator = reader.iterator();

			// 1つのbamファイルの全SAMレコードを1つずつ調べていくループ
			while (record_iterator.hasNext()) {
				SAMRecord record = record_iterator.next();

				String name = record.getReferenceName();
				if (name.equals(sequenceName)) {
					int alignmentStart = record.getAlignmentStart();
					int alignmentEnd = record.getAlignmentEnd();
					logger.debug(name + ":" + alignmentStart + ":"
							+ alignmentEnd);

					// Alignment coordinates are 1-based and inclusive, so a read at 5..8
					// increments indices 4 to 7; records whose start or end is 0 or less are
					// skipped.
					if (alignmentStart > 0 && alignmentEnd > 0) {
						// アライメントスタートからエンドまで、アライメント数を1ずつ加算する
						for (int i = alignmentStart - 1; i < alignmentEnd; i++) {
							hit_counter[i]++;
						}
					}

				}
			}

			addFixedStep2Wiggle(wiggle, sequenceName, hit_counter);

			record_iterator.close();
			hit_counter = null;
		}
		String wig_file_name = genWigFileName(bam_file_name);
		wiggle.write2file(wig_file_name);
	}

	// bamファイル名からwigファイル名を作る
	private String genWigFileName(String bam_file_name) {
		// 最後のドット(.)を取得
		int last_period = bam_file_name.lastIndexOf('.');
		// bamやbamqcなどの拡張子をカットする
		String s = bam_file_name.substring(0, last_period);
		// The name must contain a '.', e.g. "sample.bam" becomes "sample.wig"; without one,
		// lastIndexOf gives -1 and substring throws.
		s = s + ".wig";
		return s;
	}

	// hit_counter変数を調べて，Wigleオブジェクトに情報を追加する
	private void addFixedStep2Wiggle(Wiggle wiggle, String name, int[] map) {
		// Walks the counts once, remembering where the current nonzero run began and closing it at
		// the next zero. For {0,3,3,0,2}, a run opens at 1 and is closed at i=3 with start=1,
		// end=3 and a block starting at position 2. The final run from 4 is closed after the loop
		// with start=4, end=4.
		boolean previousIsZero = true;
		boolean previousIsNonZero = false;
		boolean dataExist = false;
		int start = 0;
		int end = 0;
		for (int i = 0; i < map.length; i++) {
			if (map[i] == 0) { // ゼロなのでゼロ区間が続いているか，非ゼロ区間が終わった
				if (previousIsNonZero) {
					// 直前が非ゼロだったので，非ゼロ区間が終わった
					end = i;
					// 非ゼロ区間をwiggle.add()してあげる
					WiggleFixedStep step = new WiggleFixedStep();
					step.setChrom(name);
					step.setStart(start + 1);
					step.add(getSubArray(map, start, end));
					wiggle.add(step);
					logger.debug("add fixedStep to Wiggle " + name + ":"
							+ start + ":" + end);
				}
				previousIsZero = true;
				previousIsNonZero = false;
			} else { // map[i]の値が非ゼロなので，非ゼロ区間が続いている or 非ゼロ区間が始まった
				if (previousIsZero) {
					// 直前がゼロだったので，ここから非ゼロ区間が始まる
					start = i;
				}
				previousIsZero = false;
				previousIsNonZero = true;
				dataExist = true;
			}
		}
		// mapの値が定義されている場合
		if (start == 0 && end == 0 && dataExist) {
			// mapの値が定義されているが，間にゼロの区間がはさんでいなかった場合
			WiggleFixedStep step = new WiggleFixedStep();
			// end stays 0 only if no run was ever closed, and start stays 0 only if the run began
			// at index 0. This branch therefore means every count was nonzero, and the whole array
			// becomes one block at position 1. An empty or all-zero array adds no block.
			step.setChrom(name);
			step.setStart(start + 1);
			step.add(map);
			wiggle.add(step);
			logger.debug("add fixedStep to Wiggle " + name + ":" + start + ":"
					+ map.length);
		} else if (previousIsNonZero) {
			// mapがゼロ区間で終わらないで終わった場合
			end = map.length - 1;
			// A run still open when the array ends is closed at the last index.
			WiggleFixedStep step = new WiggleFixedStep();
			step.setChrom(name);
			step.setStart(start + 1);
			step.add(getSubArray(map, start, end));
			wiggle.add(step);
			logger.debug("add fixedStep to Wiggle " + name + ":" + start + ":"
					+ end);
		}
	}

	// fromのstartからend(endを含む)までの部分配列を返す
	private int[] getSubArray(int[] from, int start, int end) {
		// Both ends are inclusive, so start=1 and end=3 copy three values.
		int length = end - start + 1;
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = from[start + i];
		}
		return result;
	}
}
