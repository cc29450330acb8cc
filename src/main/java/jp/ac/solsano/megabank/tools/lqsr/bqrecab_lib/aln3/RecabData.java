/*
 * Wraps __RecabData as a table of recalibrated quality characters indexed by read position,
 * quality and a three-base pattern. set and get turn the pattern string into one of 4^3 = 64 slots
 * via aln3.make_pattern.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.aln3;

import jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib.__RecabData;

public class RecabData extends __RecabData{
	RecabData(int lead_length, int Quality_range){
		super(lead_length, Quality_range,(int)Math.round(Math.pow(4, 3)));
	}

	public void set(char chr, int x, char y, String str){
		int _y = y;
		int _z = aln3.make_pattern(str);
		if(chr == 'H') System.err.printf("chr:%c,x:%c,y:%c,str:%s",chr, x, y, str);
		super.set(chr, x, _y, _z);
	}
	public char get(int x, int y, String str){
		int _z = aln3.make_pattern(str);
		return super.get(x, y, _z);
	}


}
