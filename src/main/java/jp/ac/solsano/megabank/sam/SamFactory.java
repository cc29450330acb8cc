/*
 * Declares an empty class with no fields or methods.
 */
package jp.ac.solsano.megabank.sam;

public class SamFactory {

}
