/*
 * Compares an NGS VCF with a SNP-array VCF by walking both files as sorted streams of MVCFRecord
 * and advancing whichever one lags. With a BED set, run also walks contiguous BED blocks and
 * passes to compareState only pairs found in both files at a position inside a block; otherwise it
 * hands the walk to the base class compare. Readers are closed in the finally block before
 * outputResult runs, so an exception while reading leaves no result written.
 */
package jp.ac.solsano.megabank.tools.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.solsano.megabank.tools.bed.BedData;
import jp.ac.solsano.megabank.tools.bed.BedReader2;

public class VCFCallCheck extends VCFCallCheckBase {
	private static final boolean MY_DEBUG = false;
	static final String VERSION = "1.1.0";


	public static void main( String[] args ) throws Exception {
		VCFCallCheck app = new VCFCallCheck();
		app.start( args );
	}


	@Override
	String getVersion() {
		return VCFCallCheck.VERSION;
	}


	@Override
	int getMaxCategory() {
		return 1;
	}


	@Override
	public void run( String snparrayVCF, String ngsVCF, String compInfo, String id, String ngsname, String snparrayname )
			throws FileNotFoundException, IOException {
		// Tally array from the base class, filled by compareState and read by outputResult.
		int[][][][] info = initializeInfoArray();
		BufferedReader ngsVCFReader = null;
		BufferedReader omniVCFReader = null;
		BedReader2 bedReader = null;
		BufferedWriter debugWriter = null;
		try {
			ngsVCFReader = initializeNgsVCFReader( ngsVCF );
			omniVCFReader = initializeOmniVCFReader( snparrayVCF );
			String line = ngsVCFReader.readLine();
			jp.ac.solsano.megabank.tools.vcf.MVCFRecord ngsRecord = new jp.ac.solsano.megabank.tools.vcf.MVCFRecord( line );
			String line2 = omniVCFReader.readLine();
			jp.ac.solsano.megabank.tools.vcf.MVCFRecord omniRecord = new jp.ac.solsano.megabank.tools.vcf.MVCFRecord( line2 );

			if( getBed() != null ) {
				bedReader = initializeBedReader();
				BedData bedData = getNextContiguousBedData( bedReader );

				while( bedData != null ) {
					boolean doBreak = false;

					// Advances the NGS stream while its record compares below the current BED
					// block; a false from update ends the whole walk.
					while( ngsRecord.compare( CHRIDMAP, bedData ) < 0 ) {
						if( !ngsRecord.update( ngsVCFReader.readLine() ) ) {
							doBreak = true;
							break;
						}
					}
					if( doBreak ) {
						break;
					}

					while( omniRecord.compare( CHRIDMAP, bedData ) < 0 ) {
						if( !omniRecord.update( omniVCFReader.readLine() ) ) {
							doBreak = true;
							break;
						}
					}
					if( doBreak ) {
						break;
					}

					int ans = ngsRecord.compare( CHRIDMAP, omniRecord );
					// NGS record is ahead, so only the array record advances; the else branch
					// below advances NGS when it is behind.
					if( ans > 0 ) {
						if( !omniRecord.update( omniVCFReader.readLine() ) ) {
							break;
						}

					} else if( ans == 0 ) {
						// 一致した位置を含むBED領域が見つかるまでBEDを進める
						int compVcfBed;
						// A matched pair below the current block is not tallied, because the loop
						// exits when compVcfBed is negative; a null block also ends the loop.
						do {
							compVcfBed = ngsRecord.compare( CHRIDMAP, bedData );

							if( compVcfBed == 0 ) {
								// Every tally here uses category 0.
								compareState( info, ngsRecord, omniRecord, compInfo, id, ngsname, snparrayname, 0, false );
								break;
							}
						} while( compVcfBed >= 0 && ( bedData = getNextContiguousBedData( bedReader ) ) != null );
						// Both records advance after a match; the || short-circuits, so the array
						// record is not read once the NGS file ends.
						if( !ngsRecord.update( ngsVCFReader.readLine() ) || !omniRecord.update( omniVCFReader.readLine() ) ) {
							break;
						}
					} else {
						if( !ngsRecord.update( ngsVCFReader.readLine() ) ) {
							break;
						}
					}
				}
			} else {
				super.compare( info, ngsRecord, omniRecord, ngsVCFReader, omniVCFReader, compInfo, id, ngsname, snparrayname );
			}

			if( debugWriter != null ) {
				debugWriter.flush();
			}
		} finally {
			if( ngsVCFReader != null ) {
				ngsVCFReader.close();
			}
			if( omniVCFReader != null ) {
				omniVCFReader.close();
			}
			if( bedReader != null ) {
				bedReader.close();
			}
			if( debugWriter != null ) {
				debugWriter.close();
			}
		}
		outputResult( info, compInfo, id, ngsname, snparrayname );
	}


	/**
	 * 連続するBedDataが続く限り1塊にしたデータをを生成する。
	 */
	private BedData getNextContiguousBedData( BedReader2 bedReader ) {
		// The block keeps the first entry's chromosome and start and the largest end reached, e.g.
		// if intersect reports [150,300) for [100,200) and then [250,400), the block spans 100 to
		// 400.
		if( bedReader.hasNext() ) {
			BedData bedData = bedReader.next();
			BedData tmpData = bedData;
			int end = tmpData.getEnd();
			List<String> categoryList = new ArrayList<String>();
			categoryList.add( tmpData.getUniqID() );
			while( true ) {
				List<BedData> intersectionList = bedReader.intersect( tmpData );
				if( intersectionList.isEmpty() ) {
					String categoryStr = "";
					for( int cnt = 0; cnt < categoryList.size(); cnt++ ) {
						categoryStr = categoryStr + categoryList.get( cnt );
						if( cnt != ( categoryList.size() - 1 ) ) {
							categoryStr = categoryStr + ",";
						}
					}

					return new BedData( bedData.getChr(), bedData.getStart(), end, categoryStr, null,
							null );
				} else {
					// the next query is the entry that reaches furthest
					tmpData = reachesFurthest( intersectionList, tmpData );
					end = Math.max( end, tmpData.getEnd() );
				}
			}

		} else {
			// A null return ends the BED walk in run.
			return null;
		}
	}
}
