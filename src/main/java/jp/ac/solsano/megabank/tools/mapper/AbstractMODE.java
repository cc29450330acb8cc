/*
 * Run mode of a mapper: a name and the command-line option text it adds.
 */
package jp.ac.solsano.megabank.tools.mapper;

public interface AbstractMODE {
    public String name();

    public String getOption();
}
