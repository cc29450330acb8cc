/*
 * Reads a SAM file of probe alignments whose read names encode a target, and reports for each
 * target whether its probes agree on a base pair. run parses each read name into a DataInfo and
 * gathers consecutive non-org records that share chromosome and position into a group. When the
 * target changes or the file ends, the group goes to checkProbe, then to checkProbeInDel if that
 * fails. Both return the shared NULL_STRING_LIST instance on failure, so run tests by identity and
 * prints one tab-separated line per group, then a tally.
 */
package jp.ac.solsano.megabank.tools.probe;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class ProbeConsistency {
	@Argument(index = 0, metaVar = "SAM", required = true, usage = "SAM file")
	private String samFile;

	@Option(name = "-v", aliases = { "--version" }, usage = "show version info")
	private boolean showVersion = false;

	public static final String APPNAME = "SimpleFastqGenerator";

	/**
	 * Fills the annotated fields from the arguments, where the SAM path is required; on a parse
	 * error it prints the message and usage and returns without running.
	 */
	public static void main(String[] args_) {

		ProbeConsistency probeConsistency = new ProbeConsistency();
		CmdLineParser args_parser = new CmdLineParser(probeConsistency);
		try {
			args_parser.parseArgument(args_);
		} catch (CmdLineException e_) {
			System.out.println(e_.getMessage());
			System.out
					.println("Example: java probeConsistency <INPUT_FASTA> <OUTPUT_FASTQ>");
			args_parser.printUsage(System.out);
			return;
		}
		System.out.println(APPNAME + ":start " + (new Date()));

		probeConsistency.run();

		System.out.println(APPNAME + ":end   " + (new Date()));
	}

	/**
	 * Picks the part of a slash-separated estimate by type: ans[1] for reverse, ans[0] for
	 * forward, and an empty string for org, so "C/T" with forward gives "C".
	 */
	private String getTargetChar(boolean rev, String forward_call_estimate,
			Type type) {
		String[] ans = forward_call_estimate.split("/");
		String target = "";
		if (type == Type.reverse) {
			target = ans[1];
		}
		if (type == Type.forward) {
			target = ans[0];
		}
		if (rev) {
			target.replaceAll("A", "#").replaceAll("T", "A")
					.replaceAll("#", "T").replaceAll("G", "#")
					.replaceAll("C", "G").replaceAll("#", "C");
		}
		return target;
	}

	/**
	 * Set from the last name field: "r" gives reverse, "f" gives forward, anything else gives org.
	 */
	enum Type {
		org, reverse, forward
	}

	/**
	 * Fields parsed from one read name; the name needs at least eight underscore-separated parts
	 * with an integer second part, or the constructor throws.
	 */
	class DataInfo {
		String chr;
		int pos;
		String ilm_arch;
		String ref_arch;
		String forward_call;
		String org_call;
		String forward_call_estimate;
		Type type;

		/**
		 * Gives the two alleles of forward_call_estimate, swapped for reverse type and
		 * reverse-complemented when rev is set, or an empty list for org; "[A/G]" with reverse and
		 * rev true gives pairs {"A","G"}, then reverse("G") and reverse("A"), so ["C","T"].
		 */
		List<String> getModified(boolean rev) {

			ArrayList<String> result = new ArrayList<String>();
			if (this.type == Type.reverse) {
				String[] pairs = getPairBases(this.forward_call_estimate);

				result.add(rev ? reverse(pairs[1]) : pairs[1]);
				result.add(rev ? reverse(pairs[0]) : pairs[0]);
				return result;
			} else if (this.type == Type.forward) {
				String[] pairs = getPairBases(this.forward_call_estimate);

				result.add(rev ? reverse(pairs[0]) : pairs[0]);
				result.add(rev ? reverse(pairs[1]) : pairs[1]);
				return result;
			}

			return result;
		}

		/**
		 * Complements each base into upper case and keeps any other character, then reverses the
		 * string, so "ACg" becomes "TGC" and then "CGT".
		 */
		String reverse(String atgc) {

			String compSeq = "";
			for (char ch : atgc.toCharArray()) {
				if (ch == 'c' || ch == 'C') {
					compSeq += "G";
				} else if (ch == 't' || ch == 'T') {
					compSeq += "A";
				} else if (ch == 'g' || ch == 'G') {
					compSeq += "C";
				} else if (ch == 'a' || ch == 'A') {
					compSeq += "T";
				} else {
					compSeq += ch;
				}
			}
			return new StringBuffer(compSeq).reverse().toString();
		}

		/**
		 * Strips brackets, then splits on "|" or "/" ("[A|G]" and "[A/G]" give {"A","G"}). Limit 0
		 * drops trailing empty strings.
		 */
		String[] getPairBases(String val) {
			String ans = val.replace("[", "").replace("]", "");
			return ans.split("[|/]", 0);
		}

		boolean targetEqual(DataInfo dataInfo) {
			if (dataInfo == null)
				return false;
			return dataInfo.chr.equals(this.chr)
					&& dataInfo.pos == this.pos;
		}

		/**
		 * For the sample name in run, chr is "chr17", pos 70932154, ilm_arch "XR", ref_arch
		 * "110397", forward_call "[C/T]", org_call "T", forward_call_estimate "C/[T/C]" and type
		 * forward.
		 */
		DataInfo(String data) {
			String[] ans = data.split("_");
			this.chr = ans[0];
			this.pos = Integer.parseInt(ans[1]);
			this.ilm_arch = ans[2];
			this.ref_arch = ans[3];
			this.forward_call = ans[4];
			this.org_call = ans[5];
			this.forward_call_estimate = ans[6];
			if ("r".equals(ans[7])) {
				this.type = Type.reverse;
			} else if ("f".equals(ans[7])) {
				this.type = Type.forward;
			} else {
				this.type = Type.org;
			}

		}
	}

	public void run() {

		/*
		 * データ構造 chr17_70932154_XR_110397_[C/T]_T_C/[T/C]_f
		 */

		SAMFileReader reader = new SAMFileReader(new File(samFile));
		reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMRecordIterator it = reader.iterator();

		// samList holds the current group; prevDataInfo belongs to the previous record and is what
		// a change of target is detected against.
		List<SAMRecord> samList = new ArrayList<SAMRecord>();
		DataInfo prevDataInfo = null;
		int passed = 0, indel_passed = 0, failed = 0;
		while (true) {
			// After the last record, record is null: the last group is settled and the loop ends.
			SAMRecord record = it.hasNext() ? it.next() : null;

			DataInfo dataInfo = record == null ? null : new DataInfo(record.getReadName());
			// With no open group the record just starts one, unless it is org or the stream has
			// ended.
			if (samList.size() == 0) {
				if (dataInfo != null && dataInfo.type != Type.org)
					samList.add(record);
			} else {
				// A group is settled when a different target appears or the file ends. Exact
				// matches are tried before indels, and each group adds to exactly one counter.
				if (dataInfo == null || dataInfo.targetEqual(prevDataInfo) == false) {
					List<String> ref_alt = checkProbe(samList);
					if(ref_alt != NULL_STRING_LIST){
						passed++;
					}else{
						ref_alt = checkProbeInDel(samList);
						if(ref_alt != NULL_STRING_LIST){
							indel_passed++;
						}else{
							failed++;
						}
					}
					
					if (ref_alt != NULL_STRING_LIST) {
						// Columns are chromosome, position, first and second allele (or FAIL
						// twice), group size and the group's first read name.
						System.out.println(prevDataInfo.chr + "\t"
								+ prevDataInfo.pos + "\t" + ref_alt.get(0)
								+ "\t" + ref_alt.get(1) + "\t" + samList.size()
								+ "\t" + samList.get(0).getReadName());
					} else {
						System.out.println(prevDataInfo.chr + "\t"
								+ prevDataInfo.pos + "\t" + "FAIL" + "\t"
								+ "FAIL" + "\t" + samList.size()
								+ "\t" + samList.get(0).getReadName());
					}

					// Clearing before the add below makes the record that closed the group the
					// first member of the next one.
					samList.clear();
				}
				if (dataInfo != null && dataInfo.type != Type.org) {
					samList.add(record);
				}
			}
			if (record == null) {
				break;
			}
			// This is set for org records too, so an org record at a new target still closes the
			// open group.
			prevDataInfo = dataInfo;

		}
		System.out.println("passed:" + passed
				+ " indel_passed:" + indel_passed
				+ " failed:" + failed);
		reader.close();
	}

	public boolean hasDeletion(List<CigarElement> elements) {
		for (CigarElement cigar : elements) {
			CigarOperator operator = cigar.getOperator();
			if (operator == CigarOperator.D) {
				return true;
			}
		}
		return false;
	}

	public boolean hasInsertion(List<CigarElement> elements) {
		for (CigarElement cigar : elements) {
			CigarOperator operator = cigar.getOperator();
			if (operator == CigarOperator.I) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a CIGAR of exactly one M element such as 100M; 50M1D50M or an empty CIGAR
	 * gives false.
	 */
	public boolean hasMatch(List<CigarElement> elements) {
		if (elements.size() > 1 || elements.size() == 0) {
			return false;
		} else {
			return elements.get(0).getOperator() == CigarOperator.M;
		}
	}

	/**
	 * A missing NM tag counts as 0 edits.
	 */
	public int getMismatch(SAMRecord record) {
		Object ans = record.getAttribute("NM");
		if (ans == null)
			return 0;
		return (int) ans;

	}

	public List<String> checkProbeInDel(List<SAMRecord> records) {
		int pos = 0, nm_max = 0;
		boolean ok = false;
		SAMRecord deletionSAM = null;
		SAMRecord insertionSAM = null;
		SAMRecord matchSAM = null;
		int deletionCount = 0;
		int insertionCount = 0;
		int matchCount = 0;
		if (records.size() == 2) {
			boolean matchFlag = true;

			for (SAMRecord record : records) {
				Cigar cigar = record.getCigar();
				List<CigarElement> elements = cigar.getCigarElements();

				boolean deletion = hasDeletion(elements);
				boolean insertion = hasInsertion(elements);
				int mismatch = getMismatch(record);
				boolean match = hasMatch(elements);
				if (deletion) {
					deletionCount++;
					deletionSAM = record;

				}
				if (insertion) {
					insertionCount++;
					insertionSAM = record;
				}
				if (match) {
					matchCount++;
					matchSAM = record;
				}

			}
		}
		if (deletionCount == 1 && matchCount == 1) {
			DataInfo dataInfo = new DataInfo(deletionSAM.getReadName());

			List<String> modified = dataInfo.getModified(deletionSAM
					.getReadNegativeStrandFlag());// rev
			return modified;
		} else if (insertionCount == 1 && matchCount == 1) {
			DataInfo dataInfo = new DataInfo(insertionSAM.getReadName());

			List<String> modified = dataInfo.getModified(insertionSAM
					.getReadNegativeStrandFlag());// rev
			return modified;
		}

		return NULL_STRING_LIST;

	}

	/**
	 * Failure sentinel shared by both checks; run compares against this instance, not against
	 * emptiness.
	 */
	List<String> NULL_STRING_LIST = new ArrayList<String>();

	/**
	 * Needs exactly two records that both align as a single M element, and exactly one of them
	 * with NM equal to 1 and non-org type. It returns that record's alleles, reverse-complemented
	 * on the negative strand. NM values 0 and 1 pass with the second record; 1 and 1 fail.
	 */
	public List<String> checkProbe(List<SAMRecord> records) {

		int pos = 0, nm_max = 0;
		boolean ok = false;

		if (records.size() == 2) {
			boolean matchFlag = true;
			int num = 0;

			for (SAMRecord record : records) {
				Cigar cigar = record.getCigar();
				List<CigarElement> elements = cigar.getCigarElements();
				if (elements.size() == 1) {
					CigarElement element = elements.get(0);
					if (element.getOperator() != CigarOperator.M) {
						matchFlag = false;
					}
				} else {
					matchFlag = false;
				}
				num++;

			}
			if (matchFlag) {
				num = 0;

				List<SAMRecord> candidates = new ArrayList<SAMRecord>();
				for (SAMRecord record : records) {
					int nm = getMismatch(record);

					DataInfo dataInfo = new DataInfo(record.getReadName());
					if (dataInfo.type != Type.org) {
						if (nm == 1) {
							candidates.add(record);
						}
					}
				}
				if (candidates.size() == 1) {

					DataInfo dataInfo = new DataInfo(candidates.get(0)
							.getReadName());
					return dataInfo.getModified(candidates.get(0)
							.getReadNegativeStrandFlag());

				}

			}

		}
		return NULL_STRING_LIST;

	}

}
