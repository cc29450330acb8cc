/*
 * Wraps __DataStore as a count table indexed by read position, quality index and a three-base
 * pattern with 4^3 = 64 slots. add subtracts Const.QualOffset from the quality character, codes
 * the string with check.make_pattern, and passes a count of 1.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.check;

import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.Const;
import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.__DataStore;

public class DataStore extends __DataStore{
	DataStore(int lead_length, int Quality_range){
		super(lead_length, Quality_range, (int)Math.pow(4, 3));
	}
	public void add(int x, char y, String str){
		int _y = y-Const.QualOffset;
		int _z = check.make_pattern(str);
		super.add(1, x , _y, _z);
	}
	public long get(int x, int y, String str){
		int _z = check.make_pattern(str);
		return super.get(x, y, _z);
	}
}
