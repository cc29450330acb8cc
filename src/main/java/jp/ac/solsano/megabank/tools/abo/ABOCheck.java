/*
 * Calls an ABO blood type from paired-end reads in an indexed SAM/BAM file at one fixed chr9
 * position. run keeps proper-pair reads covering that base, fetches every record with those names
 * within ±2000 bases, sorts them by name and pairs neighbours. paste lays each pair onto shared
 * window arrays, and estimateBloodTypeSimple reads those arrays at the two BloodInfo sites to
 * label the pair A, B, O or Unknown. decideABO turns the per-pair tallies into a two-letter type,
 * which is written as a tab-separated report, and the fetched records can also be copied to a BAM
 * file.
 */
package jp.ac.solsano.megabank.tools.abo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class ABOCheck {
	
	@Argument(index=0, metaVar="SAM", required=true, usage = "input sam/bam file")
	private String inputSamFile;
	
	@Argument(index=1, metaVar="OUTPUT", required=true, usage = "output report file")
	private String outputReportFile;
	
	/**
	 * When set, every fetched record is also written to this path as BAM.
	 */
	@Option(name="--outputSam", usage="output sam file")
	private String outputSamFile;

	/**
	 * When set, the report gains a leading ID column holding this value.
	 */
	@Option(name="--prefix", usage="output the prefix name to the first column")
	private String prefix;

	@Option(name = "-v", aliases = "--version", usage = "show version info")
	private boolean showVersion = false;
	
	public final static String APPNAME = "ABOCheck";
	/**
	 * Negative markers that paste stores in the positions array; they cannot clash with base
	 * letters (positive ASCII codes), with 0 (a cell no read covered) or with -1 (the
	 * head-insertion placeholder).
	 */
	public final static int DELETION = -2;
	public final static int SKIPPED = -3;
	public final static int PADDING = -4;

	private static final int CACHE_LIMIT = 200000;
	
	public static void main(String[] args){
		
		ABOCheck aboCheck = new ABOCheck();
		
		// args4j fills the annotated fields of aboCheck, so run must only be called after
		// parseArgument succeeds.
		CmdLineParser args_parser = new CmdLineParser(aboCheck);
		try {
			args_parser.parseArgument(args);
		} catch (CmdLineException e) {
			// if there's a problem in the command line,
			// you'll get this exception. this will report
			// an error message.
			System.out.println(e.getMessage());
			System.out.println("Example: java "+APPNAME+" <INPUT_SAM> <OUTPUT_REPORT> --outputSam <OUTPUT_SAM>");
			args_parser.printUsage(System.out);
			return;
		}
		
		System.out.println(APPNAME + ":start " + new Date());
		
		try {
			// A missing input is printed as a stack trace, and the end time is still printed.
			aboCheck.run();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println(APPNAME + ":end   " + new Date());		
	}

	class SAMRecordNameBasedSorder implements Comparator<SAMRecord> {
		@Override
		public int compare(SAMRecord o1, SAMRecord o2) {
			int val = o1.getReadName().compareTo(o2.getReadName());
			if (val == 0){
				// For equal names, the second-of-pair record sorts before the first-of-pair one.
				// The pairing loop in run pairs two neighbouring records of the same name.
				return o1.getFirstOfPairFlag() ? 1 : -1;
			} else {
				return val;
			}
		}
	}
	
	public void run() throws FileNotFoundException{

		File file = new File( this.inputSamFile );
		
		// Lenient validation lets records that fail strict checks be read with warnings instead of
		// stopping the run.
		SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.LENIENT);
		SAMFileReader inputSam = new SAMFileReader(file);
		
		String chr = "chr9";
		int range = 2000;
		int start = 136132908;
		int end   = start;
		
		// With end equal to start, this query returns only reads covering base 136132908, the
		// first BloodInfo site; queryOverlapping needs the file to be indexed.
		SAMRecordIterator siterator = inputSam.queryOverlapping(chr, start, end);

		SAMFileWriter outputSam = null;
		if (outputSamFile != null){
			// The presorted flag is true, so records must be added in the order the query returns
			// them; 5 is the compression level.
			outputSam = new SAMFileWriterFactory().makeBAMWriter(inputSam.getFileHeader(), true, new File(outputSamFile), 5);
			System.out.println("now writing to " + outputSamFile);
		}
		
		// Storing names lets the wider query below also fetch a mate that does not itself cover
		// the site.
		HashSet<String> readnameHash = new HashSet<String>();
		int count = 0;
		while (siterator.hasNext()) {
			SAMRecord record = siterator.next();

			// Use only 'Proper Pair' reads
			if (record.getProperPairFlag()){
				count++;
				readnameHash.add(record.getReadName());
			}
		}
		System.out.println("Total reads can be used as desidion: " + count);
		
		inputSam.close();
		// The reader is opened again before the second, wider query, 136130908 to 136134908.
		inputSam = new SAMFileReader(file);
		siterator = inputSam.queryOverlapping(chr, start - range, end + range);
		List<SAMRecord> list = new ArrayList<SAMRecord>();
		while (siterator.hasNext()){
			SAMRecord record = siterator.next();
			if (readnameHash.contains(record.getReadName())){
				list.add(record);
				// The records used are written in the query's coordinate order.
				if (outputSam != null){
					outputSam.addAlignment(record);
				}
			}
		}
		if (outputSam != null){
			outputSam.close();
		}
		// Sorting by name makes both records of a read name neighbours, which the pairing loop
		// needs.
		Collections.sort(list, new SAMRecordNameBasedSorder());
		
		count = 0;
		SAMRecord first = null;
		SAMRecord second = null;
		List<ABOState> aboStates = new ArrayList<ABOState>();
		
		BloodInfo ab_bloodpos261 = new BloodInfo(136132908, "C", "C", "D");
        BloodInfo ab_bloodpos297 = new BloodInfo(136132872, "T", "C", "");
        List<BloodInfo> bloodinfos = new ArrayList<BloodInfo>();		
        bloodinfos.add(ab_bloodpos261);
        bloodinfos.add(ab_bloodpos297);
        
		for (SAMRecord record : list){
			// A record whose name differs from the one before starts a new pair, so a name seen
			// once is skipped.
			if (first == null || !first.getReadName().equals(record.getReadName())){
				first = record;
			} else {
				second = record;
				aboStates.add(getABOState(first, second, start, range, bloodinfos));
				// Resetting first makes a third record with the same name start a new pair rather
				// than join the last one.
				first = null;
			}
			count++;
		}
		
		int a_count = 0;
		int b_count = 0;
		int o_count = 0;
		int u_count = 0;
		for (ABOState aboState : aboStates){
			switch(aboState.aboType){
			case A:
				a_count++;
				break;
			case B:
				b_count++;
				break;
			case O:
				o_count++;
				break;
			case Unknown:
				u_count++;
				break;
			default:
			}
		}

		System.out.println("A:" + a_count);
		System.out.println("B:" + b_count);
		System.out.println("O:" + o_count);
		System.out.println("Unknown:" + u_count);
		// Only pairs called A, B or O feed the decision; Unknown pairs are printed but not
		// counted.
		BloodTypeDetail bloodTypeDetail = decideABO(a_count,b_count,o_count);
		
		try {
			// The report file is overwritten, and the Blood column prints the enum name, for
			// example AO.
			FileWriter output = new FileWriter(outputReportFile);
			if (prefix != null){
				output.write("ID\tA\tB\tO\tBlood\n");
				output.write(prefix + "\t" + a_count + "\t" + b_count + "\t" + o_count + "\t" + bloodTypeDetail + "\n");
			} else {
				output.write("A\tB\tO\tBlood\n");
				output.write(a_count + "\t" + b_count + "\t" + o_count + "\t" + bloodTypeDetail + "\n");
			}
			output.close();
		} catch (IOException e) {
            e.printStackTrace();
		}
		
		return;
	}

	enum BloodTypeDetail {
		OO,
		AA,
		BB,
		AB,
		AO,
		BO,
		Unknown
	}

	/**
	 * Maps the tallies to a type by which counts are zero, so a=3, b=0, o=2 gives AO, and all zero
	 * gives Unknown. When all three are positive and one equals 1, that single call is treated as
	 * noise and one is taken from each: a=1, b=4, o=3 becomes 0, 3, 2, giving BO. After that step
	 * at least one count is 0 and none is negative, so the first six tests or Unknown always
	 * decide, and the recursion never goes deeper than one level.
	 */
	private BloodTypeDetail decideABO(int a, int b, int o) {
		if (a == 0 && b == 0 && o > 0) return BloodTypeDetail.OO;
		if (a > 0 && b == 0 && o == 0) return BloodTypeDetail.AA;
		if (a == 0 && b > 0 && o == 0) return BloodTypeDetail.BB;
		if (a > 0 && b > 0 && o == 0) return BloodTypeDetail.AB;
		if (a > 0 && b ==0 && o > 0) return BloodTypeDetail.AO;
		if (a == 0 && b > 0 && o > 0) return BloodTypeDetail.BO;
		if (a == 1 || b == 1 || o == 1){
			return decideABO(a-1, b-1, o-1);
		}
		return BloodTypeDetail.Unknown;
	}

	/**
	 * Writes one record's alignment into window arrays that both mates share. i walks the read
	 * bases, j walks positions and p walks window cells; map[p] records the j for cell p. M, D and
	 * N advance j and p together; insertions and padding do not advance p.
	 */
	private boolean paste(SAMRecord record, int[] map, byte[] positions, int[] insertionSize, int margin, int range, int start_absolute_pos) {
		Cigar cigar = record.getCigar();
		int alignment_start_absolute_pos = record.getAlignmentStart();
		// Window index 0 is start - range - margin; with the fixed values that is 136130408, so a
		// read aligned from 136132900 begins at index 2492.
		int base_absolute_pos = start_absolute_pos - range - margin;

		int alignment_start_pos_in_window = alignment_start_absolute_pos - base_absolute_pos;

		int i = 0;
		int j = alignment_start_pos_in_window;
		int p = alignment_start_pos_in_window; // window pointer
		byte[] read_bytes = record.getReadBases();

		boolean hasHeadInsertion = false;
		for (CigarElement cigarElement : cigar.getCigarElements()){
			CigarOperator  cigarOperator = cigarElement.getOperator();
			int            length = cigarElement.getLength();

			// compareTo on enum constants compares their ordinals, so 0 means the same operator.
			if(cigarOperator.compareTo(CigarOperator.MATCH_OR_MISMATCH) == 0){
				for(int k = 0; k < length; k++, i++, j++, p++){
					map[p] = j;
					positions[j] = read_bytes[i];
					insertionSize[p] = 0;
				}
			} else if(cigarOperator.compareTo(CigarOperator.DELETION) == 0){
				for(int k = 0; k < length; k++, j++, p++){
					map[p] = j;
					positions[j] = ABOCheck.DELETION;
					insertionSize[p] = 0;
				}
			} else if(cigarOperator.compareTo(CigarOperator.SKIPPED_REGION) == 0){
				for(int k = 0; k < length; k++, j++, p++){
					map[p] = j;
					positions[j] = ABOCheck.SKIPPED;
					insertionSize[p] = 0;
				}
			} else if(cigarOperator.compareTo(CigarOperator.SOFT_CLIP) == 0){
				// Soft-clipped bases are in the read bases but take no reference cells, so only i
				// moves.
				i = i + length;
			} else if(cigarOperator.compareTo(CigarOperator.HARD_CLIP) == 0) {
			} else if(cigarOperator.compareTo(CigarOperator.INSERTION) == 0){
				// An insertion before any cell (the read starts at index 0) first gets a -1
				// placeholder cell so p-1 below stays inside the array.
				if (p == 0){
					map[p] = j;
					positions[j] = -1;
					insertionSize[p] = 0;
					hasHeadInsertion = true;
					j++;p++;
				}
				// Inserted bases move i so later read bases stay aligned; j does not move here.
				for(int k = 0; k < length; k++){
					positions[j] = read_bytes[i];
					i++;
				}
				// The insertion length is credited to the cell of the last reference base before
				// it, which getPositionInsState later reads.
				insertionSize[p-1] += length;
			} else if(cigarOperator.compareTo(CigarOperator.PADDING) == 0){
				if (p == 0) {
					map[p] = j;
					positions[j] = -1;
					insertionSize[p] = 0;
					hasHeadInsertion = true;
					j++;p++;
				}
			
				// Padding moves j but not p, so later positions entries are written at j while map
				// and insertionSize use p.
				for(int k = 0; k < length; k++){
					positions[j] = ABOCheck.PADDING;
					j++;
				}
				insertionSize[p-1] += length;
			}
		}
		return hasHeadInsertion;
	}
	
	/**
	 * One variant site: pos is an absolute 1-based coordinate, and the genotype strings are
	 * compared with convByte2Char output.
	 */
	class BloodInfo {

		int pos;
		String A_geno;
		String B_geno;
		String O_geno;
		
		BloodInfo(int pos, String A_geno, String B_geno, String O_geno) {
			this.pos = pos;
			this.A_geno = A_geno;
			this.B_geno = B_geno;
			this.O_geno = O_geno;
		}
		
	}
	
	/**
	 * Builds fresh arrays for one pair, prints them for debugging and stores the call in a new
	 * ABOState. windowSize is (2000 + 500) * 2 + 1 = 5001, and the 500-base margin gives room for
	 * reads that overlap the queried region but extend past it.
	 */
	ABOState getABOState(SAMRecord first, SAMRecord second, int start, int range, List<BloodInfo> bloodinfos) {
		
		ABOState aboState = new ABOState();

		int margin = 500;
		
		int windowSize = (range + margin) * 2 + 1;
		int[]  map = new int[windowSize];
		byte[] positionsOnReadCache = new byte[ windowSize];
		int[]  insertionSize = new int[windowSize];
		
		paste(first , map, positionsOnReadCache, insertionSize, margin, range, start);
		// The second mate is pasted onto the same arrays, so where the mates overlap its values
		// replace the first's.
		paste(second, map, positionsOnReadCache, insertionSize, margin, range, start);
		
		System.out.printf("here");
		for (int i = 0; i < positionsOnReadCache.length; i++){
			byte b = positionsOnReadCache[i];
			
			String c = convByte2Char(b);
			// Index margin+range+1 is 2501, the cell getPositionStr reads for the first site, so
			// it is printed in brackets.
			if (i == margin+range+1){
			    System.out.print("["+c+"]");
			} else {
				System.out.print(c);
			}
		}
		System.out.println("");
		System.out.printf("here");
		for (int i = 0; i < insertionSize.length; i++){
			int b = insertionSize[i];
			if (i == margin+range+1){
			    System.out.print("["+b+"]");
			} else {
				System.out.print(b);
			}
		}
		System.out.println("");
		aboState.aboType = estimateBloodTypeSimple(map, positionsOnReadCache, insertionSize, margin, range, start, bloodinfos);
		System.out.println(aboState.aboType);
		
		return aboState;
	}

	/**
	 * Needs at least two BloodInfo entries. An uncovered first site gives Unknown and no insertion
	 * after it gives O. Otherwise the base at the second site is matched against the second
	 * entry's A_geno (T) and then B_geno (C); any other base, or a D, S or X marker, stays
	 * Unknown.
	 */
	private ABO estimateBloodTypeSimple(int[] map, byte[] positionsOnReadCache, int[] insertionSize, int margin, int range, int start, List<BloodInfo> list){

		int A_count = 0;
		int B_count = 0;
		
		
		BloodInfo b1 = list.get(0);
		BloodInfo b2 = list.get(1);
		String geno1 = getPositionStr(map, positionsOnReadCache, insertionSize, margin, range, start, b1.pos);
		String geno2 = getPositionStr(map, positionsOnReadCache, insertionSize, margin, range, start, b2.pos);
		int geno1ins   = getPositionInsState(map, positionsOnReadCache, insertionSize, margin, range, start, b1.pos);

		if (geno1.equals("-")) {
			return ABO.Unknown;
		} else if(geno1ins  == 0) {
			return ABO.O;
		} else {
			System.out.println("ins size:" + geno1ins);
			ABO type = ABO.Unknown;
			if(geno2.equals(b2.A_geno)) {
				type = ABO.A;
			}
			if(geno2.equals(b2.B_geno)) {
				type = ABO.B;
			}
			return type;
		}
	}

	//TODO convert to enum
	private int getPositionInsState(int[] map, byte[] positionsOnReadCache, int[] insertionSize, int margin, int range, int startAbsPos, int targetAbsPos) {
		// For the first site, pos equal to start gives 2500, the window cell of that base, where
		// paste adds any insertion that follows it.
		int pos = (targetAbsPos - startAbsPos) + margin + range;
		return insertionSize[pos];
	}
	
	//TODO convert to enum
	private String getPositionStr(int[] map, byte[] positionsOnReadCache, int[] insertionSize, int margin, int range, int startAbsPos, int targetAbsPos) {
		// paste stores the base aligned at x at index x - 136130408 when no padding comes before
		// it, so this reads the cell for targetAbsPos + 1: 2501 for the first site and 2465 for
		// 136132872.
		int pos = (targetAbsPos - startAbsPos) + margin + range + 1;
		String str = convByte2Char(positionsOnReadCache[pos]);
		System.out.println("get abs pos:" + targetAbsPos + " " + "get ref pos:" + pos + " geno:" + str);
		return str;
	}
	
	/**
	 * Turns a cell into one letter: P, S or D for the markers, - for 0 (no read there), and bases
	 * as upper case. Any other byte, such as N or the -1 placeholder, is reported on stderr and
	 * shown as X.
	 */
	String convByte2Char(byte b){
		String c = "";
		switch (b) {
		case PADDING:
			c = "P";
			break;
		case SKIPPED:
			c = "S";
			break;
		case DELETION:
			c = "D";
			break;
		case 0:
			c = "-";
			break;
		case 'A':
		case 'a':
			c = "A";
			break;
		case 'C':
		case 'c':
			c = "C";
			break;
		case 'G':
		case 'g':
			c = "G";
			break;
		case 'T':
		case 't':
			c = "T";
			break;
		default:
		    System.err.printf( "Error?%02X\n", b ); 
		    c = "X";
		    break;
		}
		return c;
	}
	
	enum ABO {
		A,
		B,
		O,
		Unknown
	}

	/**
	 * Holds the call for one read pair; run tallies these by aboType.
	 */
	class ABOState {
		ABO aboType;
	}

}
