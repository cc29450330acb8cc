package jp.ac.solsano.megabank.tools.vcf;

/**
 * Plain holder of per-position depth results; nothing here computes a value, so every field holds
 * only what a caller sets.
 */
public class VCFDEPCounerModel
{
	private String chromosomeNumber;
	private int position;
	/**
	 * count and total start at 0 and are longs, unlike the int sums built in the merge tools.
	 */
	private long count = 0;
	private long total = 0;
	private String dep;
	/**
	 * average_dep and standardDeviation_dep default to 0 until set; no check ties them to count or
	 * total.
	 */
	private double average_dep = 0;
	private double standardDeviation_dep = 0;
	/**
	 * The five counters start at 0 and take whatever a caller stores.
	 */
	private long count1_dep = 0;
	private long count2_dep = 0;
	private long count3_dep = 0;
	private long count4_dep = 0;
	private long count5_dep = 0;
	/**
	 * @return the chromosomeNumber
	 */
	public String getChromosomeNumber() {
		return chromosomeNumber;
	}
	/**
	 * @param chromosomeNumber the chromosomeNumber to set
	 */
	public void setChromosomeNumber(String chromosomeNumber) {
		this.chromosomeNumber = chromosomeNumber;
	}
	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}
	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * @return the count
	 */
	public long getCount() {
		return count;
	}
	/**
	 * @param count the count to set
	 */
	public void setCount(long count) {
		this.count = count;
	}
	/**
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}
	/**
	 * @param total the total to set
	 */
	public void setTotal(long total) {
		this.total = total;
	}
	/**
	 * @return the dep
	 */
	public String getDep() {
		return dep;
	}
	/**
	 * @param dep the dep to set
	 */
	public void setDep(String dep) {
		this.dep = dep;
	}
	/**
	 * @return the average_dep
	 */
	public double getAverage_dep() {
		return average_dep;
	}
	/**
	 * @param average_dep the average_dep to set
	 */
	public void setAverage_dep(double average_dep) {
		this.average_dep = average_dep;
	}
	/**
	 * @return the standardDeviation_dep
	 */
	public double getStandardDeviation_dep() {
		return standardDeviation_dep;
	}
	/**
	 * @param standardDeviation_dep the standardDeviation_dep to set
	 */
	public void setStandardDeviation_dep(double standardDeviation_dep) {
		this.standardDeviation_dep = standardDeviation_dep;
	}
	/**
	 * @return the count1_dep
	 */
	public long getCount1_dep() {
		return count1_dep;
	}
	/**
	 * @param count1_dep the count1_dep to set
	 */
	public void setCount1_dep(long count1_dep) {
		this.count1_dep = count1_dep;
	}
	/**
	 * @return the count2_dep
	 */
	public long getCount2_dep() {
		return count2_dep;
	}
	/**
	 * @param count2_dep the count2_dep to set
	 */
	public void setCount2_dep(long count2_dep) {
		this.count2_dep = count2_dep;
	}
	/**
	 * @return the count3_dep
	 */
	public long getCount3_dep() {
		return count3_dep;
	}
	/**
	 * @param count3_dep the count3_dep to set
	 */
	public void setCount3_dep(long count3_dep) {
		this.count3_dep = count3_dep;
	}
	/**
	 * @return the count4_dep
	 */
	public long getCount4_dep() {
		return count4_dep;
	}
	/**
	 * @param count4_dep the count4_dep to set
	 */
	public void setCount4_dep(long count4_dep) {
		this.count4_dep = count4_dep;
	}
	/**
	 * @return the count5_dep
	 */
	public long getCount5_dep() {
		return count5_dep;
	}
	/**
	 * @param count5_dep the count5_dep to set
	 */
	public void setCount5_dep(long count5_dep) {
		this.count5_dep = count5_dep;
	}

}
