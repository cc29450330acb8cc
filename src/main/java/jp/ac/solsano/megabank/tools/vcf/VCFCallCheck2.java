/*
 * Walks two position-sorted VCF streams, an NGS call set and a SNP-array call set, in lockstep.
 * When a bed file is given, a third sorted stream of merged bed regions is added, and counts are
 * tallied only for sites present in both VCFs and covered by a bed entry. Tallies go into a
 * four-dimensional array indexed by category, depth, variant type and SNP type, and the category
 * comes from the covering entries' unique IDs. Category names get dense integer ids in first-seen
 * order and are printed in alphabetical order at the end. Without a bed, comparison and output are
 * left to the base class.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.solsano.megabank.tools.bed.BedData;
import jp.ac.solsano.megabank.tools.bed.BedReader2;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.Option;

public class VCFCallCheck2 extends VCFCallCheckBase {

	private static final boolean MY_DEBUG = false;
	private static final boolean MY_DEBUG2 = false;
	static final String VERSION = "2.1.0";
	/**
	 * Category ids at or beyond the capacity in use raise an ArrayIndexOutOfBoundsException in
	 * run, which is reported as this option being too small.
	 */
	public static final int DEFAULT_MAX_CATEGORY = 20;

	@Option(name = "--maxCategory",
			usage = "maximum number of categories in the specified bed file")
	private int maxCategory = DEFAULT_MAX_CATEGORY;

	/**
	 * Main method
	 *
	 * @param args
	 *            command line arguments
	 * @throws Exception
	 *             Exception
	 */
	public static void main(final String[] args) throws Exception {
		VCFCallCheck2 app = new VCFCallCheck2();
		app.start(args);
	}

	/**
	 * Get the developed version
	 *
	 * @return version
	 */
	@Override
	String getVersion() {
		return VERSION;
	}

	@Override
	int getMaxCategory() {
		return maxCategory;
	}

	@Override
	protected void outputHeader() throws IOException {

		StringBuffer line = new StringBuffer();
		// With a bed, the header matches the rows built at the end of run: depth, SNP type, the
		// compared info, id, both names, one count column per variant type, then the category.
		if (getBed() != null) {
			line.append("DP" + "\t");

			line.append("SNPTYPE" + "\t");
			line.append("FILTER" + "\t");
			line.append("ID" + "\t");

			line.append("NGSNAME" + "\t");
			line.append("SNPARRAYNAME" + "\t");

			for (int j = 0; j < VARIANTTYPE.values().length; j++) {
				line.append(VARIANTTYPE.getVariantType(j) + "\t");
			}
			line.append("INFO");
			writeLine(line);

		} else {
			super.outputHeader();
		}
	}

	@Override
	void run(final String snparrayVCF, final String ngsVCF,
			final String compInfo, final String id, final String ngsname,
			final String snparrayname) throws IOException {

		// Indexed as [categoryId][depth][variantType][snpType], as read back in the output loop
		// below.
		int[][][][] info = initializeInfoArray();

		Map<String, Integer> categoryIdMap = new HashMap<String, Integer>();

		BufferedReader ngsVCFReader = null;
		BufferedReader omniVCFReader = null;
		BedReader2 bedReader = null;

		BufferedWriter debugWriter = null;

		try {
			ngsVCFReader = initializeNgsVCFReader(ngsVCF);
			omniVCFReader = initializeOmniVCFReader(snparrayVCF);

			String line = ngsVCFReader.readLine();
			MVCFRecord ngsRecord = new MVCFRecord(line);

			line = omniVCFReader.readLine();
			MVCFRecord omniRecord = new MVCFRecord(line);

			if (getBed() != null) {

				bedReader = initializeBedReader();

				BedDataSet bedDataSet = getNextBedDataSet(bedReader);
				int ans;
				boolean doBreak;
				// Each pass first moves both VCF records up to the current bed region, then
				// merge-steps whichever record is behind, so every comparison moves at least one
				// stream forward.
				while (bedDataSet != null) {

					doBreak = false;
					// A positive result means the record still lies before the region, because
					// BedDataSet.compare flips the sign of the record-versus-region comparison.
					while (bedDataSet.compare(CHRIDMAP, ngsRecord) > 0) {

						if (!ngsRecord.update(ngsVCFReader.readLine())) {
							// NGS VCF End

							doBreak = true;
							break;
						}
					}

					if (doBreak) {
						// NGS VCF End
						break;
					}

					while (bedDataSet.compare(CHRIDMAP, omniRecord) > 0) {

						if (!omniRecord.update(omniVCFReader.readLine())) {
							// Omni VCF End

							doBreak = true;
							break;
						}
					}

					if (doBreak) {
						// Omni VCF End
						break;
					}

					// Positive means the NGS record is ahead, so only the SNP-array record
					// advances; the negative branch advances the NGS record instead.
					ans = ngsRecord.compare(CHRIDMAP, omniRecord);

					if (ans > 0) {
						if (!omniRecord.update(omniVCFReader.readLine())) {
							// Omni VCF End

							break;
						}
					} else if (ans == 0) {

						int compBedVcf;
						// The bed set advances while the shared site lies past it (negative
						// result). The loop stops without counting when the site lies before the
						// set. When the bed reader runs out, bedDataSet becomes null and the outer
						// loop ends after this pass.
						do {
							compBedVcf = bedDataSet.compare(CHRIDMAP,
									ngsRecord);
							if (compBedVcf == 0) {

								Set<String> categorySet = extractCategory(bedDataSet
										.getTarget());
								int categoryCnt = 0;
								for (String category : categorySet) {

									int categoryId = getCategoryId(
											categoryIdMap, category);

									try {
										// The final flag is false only for the first category
										// counted at this site and true for each further category.
										compareState(info, ngsRecord,
												omniRecord, compInfo, id,
												ngsname, snparrayname,
												categoryId,
												((categoryCnt != 0) ? true
														: false));

										categoryCnt++;
									} catch (ArrayIndexOutOfBoundsException e) {
										System.err
												.println("[Error] The value of '--maxCategory' ["
														+ getMaxCategory()
														+ "] is too small.");

										throw e;
									}
								}
								break;
							}
						} while ((compBedVcf <= 0) && ((bedDataSet = getNextBedDataSet(bedReader)) != null));

						// After a matched site, both records advance together so the same pair is
						// never counted twice.
						if (!ngsRecord.update(ngsVCFReader.readLine())) {
							// NGS VCF End
							break;
						}

						if (!omniRecord.update(omniVCFReader.readLine())) {
							// omni VCF End
							break;
						}

					} else {
						// ngsRecord < omniRecord

						if (!ngsRecord.update(ngsVCFReader.readLine())) {
							// NGS VCF End

							break;
						}
					}
				}
			} else {
				super.compare(info, ngsRecord, omniRecord, ngsVCFReader,
						omniVCFReader, compInfo, id, ngsname, snparrayname);
			}

			if (debugWriter != null) {
				debugWriter.flush();
			}
		} finally {
			if (ngsVCFReader != null) {
				ngsVCFReader.close();
			}
			if (omniVCFReader != null) {
				omniVCFReader.close();
			}
			if (bedReader != null) {
				bedReader.close();
			}
			if (debugWriter != null) {
				debugWriter.close();
			}
		}

		if (getBed() != null) {

			if (!isDebug()) {

				// A TreeSet gives alphabetical category order, independent of the first-seen ids
				// held in the map.
				Set<String> sortedCategories = new TreeSet<String>(
						categoryIdMap.keySet());

				int J = VARIANTTYPE.values().length;
				int K = SNPTYPE.values().length;

				StringBuffer line = new StringBuffer();
				// Writes one row per SNP type, depth from 0 to MAX_DEPTH inclusive, and category,
				// so C categories give K*(MAX_DEPTH+1)*C rows.
				for (int k = 0; k < K; k++) {
					for (int i = 0, j = 0; i <= MAX_DEPTH; i++) {

						for (String sortedCategory : sortedCategories) {

							line.append(i + "\t");

							line.append(SNPTYPE.getVariantType(k)
									+ "\t");

							line.append(compInfo + "\t");
							line.append(id + "\t");
							line.append(ngsname + "\t");
							line.append(snparrayname + "\t");

							for (j = 0; j < J; j++) {
								line.append(info[categoryIdMap
										.get(sortedCategory).intValue()][i][j][k]
										+ "\t");
							}
							line.append(sortedCategory);
							writeLine(line);
							// The buffer is reused across rows, so it must be cleared after each
							// write.
							line.setLength(0);
						}
					}
				}
			}
			flushWriter();
		} else {
			super.outputResult(info, compInfo, id, ngsname, snparrayname);
		}

		if (isLogMismatch()) {
			flushMismatchWriter();
		}

	}

	/**
	 * An empty unique ID falls back to the info column value, or to the empty string. Otherwise
	 * the ID is split on commas, and the set drops duplicates, so "exon,cds,exon" yields {exon,
	 * cds}.
	 */
	private Set<String> extractCategory(final BedData bedData) {

		Set<String> categorySet = new HashSet<String>();

		String categoryStr = bedData.getUniqID().trim();

		if (StringUtils.isEmpty(categoryStr)) {

			if (getInfoColumnValue() != null) {
				categorySet.add(getInfoColumnValue());
			} else {
				categorySet.add("");
			}

		} else {
			if (categoryStr.contains(",")) {

				String[] categories = categoryStr.split(",");
				for (String category : categories) {
					categorySet.add(category);
				}

			} else {
				categorySet.add(categoryStr);
			}
		}

		return categorySet;
	}

	/**
	 * Ids are handed out densely from the current map size: the first new category gets 0, the
	 * next 1, and a repeated name returns its earlier id.
	 */
	private int getCategoryId(final Map<String, Integer> categoryIdMap,
			String category) {

		if (categoryIdMap.containsKey(category)) {
			return categoryIdMap.get(category).intValue();
		} else {

			int size = categoryIdMap.size();
			categoryIdMap.put(category, size);

			return size;
		}
	}

	/**
	 * Takes the next bed entry plus the chain of entries the reader reports as intersecting the
	 * one added so far that reaches furthest, then spans them. For example, [100,200] and [150,300] give the region
	 * [100,300] on the first entry's chromosome. Returns null once the reader is exhausted.
	 */
	protected BedDataSet getNextBedDataSet(BedReader2 bedReader) {

		BedDataSet result = null;

		List<BedData> bedList = new ArrayList<BedData>();

		if (bedReader.hasNext()) {

			BedData bedData = bedReader.next();

			BedData tmpData = bedData;
			bedList.add(tmpData);

			List<BedData> intersectionList;
			while (((intersectionList = bedReader.intersect(tmpData)).isEmpty()) == false) {

				bedList.addAll(intersectionList);
				// the next query is the entry that reaches furthest
				tmpData = reachesFurthest(intersectionList, tmpData);

			}
		}

		if (bedList.isEmpty() == false) {

			int minStart = bedList.get(0).getStart();
			int maxEnd = bedList.get(0).getEnd();

			for (BedData bedData : bedList) {

				minStart = Math.min(minStart, bedData.getStart());
				maxEnd = Math.max(maxEnd, bedData.getEnd());
			}

			result = new BedDataSet(new BedData(bedList.get(0).getChr(),
					minStart, maxEnd), bedList);
		}

		return result;
	}

	/**
	 * Holds the merged span of a chain of overlapping bed entries together with the entries
	 * themselves. target is rebuilt by each compare call, so it reflects only the most recently
	 * compared record.
	 */
	private class BedDataSet {

		private BedData region;
		private List<BedData> actualBedList;

		private BedData target;

		BedDataSet(BedData region, List<BedData> realBedList) {
			this.region = region;
			this.actualBedList = realBedList;
		}

		BedData getRegion() {
			return region;
		}

		List<BedData> getRealBedList() {
			return actualBedList;
		}

		BedData getTarget() {
			return target;
		}

		/**
		 * Returns positive when the record is before the region, negative when after, and 0 when
		 * inside. On 0, target spans only the entries that contain the record and carries their
		 * IDs joined by commas. For a record at 160 in [100,200] "exon" and [150,300] "cds",
		 * target is [100,300] with both IDs, in HashSet order.
		 */
		int compare(final Map<String, Integer> chridmap,
				final MVCFRecord vcfRecord) {

			// Cleared first so that a non-zero result never leaves the target of an earlier record
			// behind.
			target = null;

			int comp = vcfRecord.compare(chridmap, region);

			if (comp != 0) {
				return -1 * comp;
			}

			int start = Integer.MAX_VALUE;
			int end = 0;
			Set<String> categories = new HashSet<String>();

			for (BedData bedData : actualBedList) {

				if (vcfRecord.compare(chridmap, bedData) == 0) {

					categories.add(bedData.getUniqID());

					start = Math.min(start, bedData.getStart());
					end = Math.max(end, bedData.getEnd());
				}
			}

			StringBuffer category = new StringBuffer();
			for (String cate : categories) {

				category.append(cate);
				category.append(",");
			}

			target = new BedData(vcfRecord.getContig(), start, end,
					category.substring(0, category.length() - 1), null, null);

			return 0;
		}
	}

}
