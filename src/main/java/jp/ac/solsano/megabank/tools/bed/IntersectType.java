/*
 * Names five kinds of interval relation as plain enum constants with no behaviour of their own.
 */
package jp.ac.solsano.megabank.tools.bed;

public enum IntersectType {
	ispan,
	ospan,
	overlap,
	innerintersect,
	outerintersect
}
