package jp.ac.solsano.megabank.tools.vcf;

/**
 * The header part of one VCF data line: CHROM, POS and INFO.
 */
public class VCFRecordHeader {

	/** depth keys read from INFO; the order is the order of the output column groups */
	public enum Depth {
		DEP, DEP5, DEP10, DEP15, DEP20
	}

	private String chromosomeNumber;
	private int position;
	private String info;

	public VCFRecordHeader() {
	}

	/**
	 * @param line a VCF data line; null (no more lines) leaves the record empty
	 */
	public VCFRecordHeader(String line) {
		if (line != null) {
			setData(line);
		}
	}

	public void setData(String line) {
		String[] columns = line.split("\t");
		chromosomeNumber = columns[0];
		position = Integer.parseInt(columns[1]);
		info = columns[7];
	}

	public String getChromosomeNumber() {
		return chromosomeNumber;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * @return the INFO value of key as int, 0 when absent
	 */
	public int getInfosplit(String key) {
		return VCFCallCheckBase.parseInfoFieldAsInt(info, key);
	}

	public int getInfosplit(Depth depth) {
		return getInfosplit(depth.name());
	}
}
