/*
 * Supported mappers; name() becomes part of MapAll's output file names.
 */
package jp.ac.solsano.megabank.tools.mapper;

/**
 * MapperType.
 *
 *
 */
public enum MapperType {

    soap2, bowtie, novoalign, bwa, bowtie2, tmap
}
