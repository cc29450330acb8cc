/*
 * Combines a plus and a minus score, each first multiplied by normalize, as plus + minus −
 * scaling_factor·sqrt(plus² + minus²) + pseudocount; e.g. 3 and 4 with the defaults give 3+4−5+0.1
 * = 2.1.
 */
package jp.ac.solsano.megabank.tools.bed;

class EValue{
	double scaling_factor=1;
	double pseudocount=0.1;
	double calc(double plus_score,double minus_score){
		return this.calc(plus_score,minus_score,1);
	}
	double calc(double plus_score,double minus_score,double normalize){
		plus_score=normalize * plus_score;
		minus_score=normalize * minus_score;
		return plus_score + minus_score - scaling_factor * Math.sqrt(plus_score*plus_score + minus_score*minus_score) + pseudocount;
	}
}
