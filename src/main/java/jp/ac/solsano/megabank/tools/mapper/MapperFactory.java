/*
 * Builds a mapper for a MapperType in its original mode with an empty app path. The two-argument
 * form then switches it to the given mode, and the map option comes from whatever mode is passed.
 */
package jp.ac.solsano.megabank.tools.mapper;

/**
 * MapperFactory.
 *
 *
 */
public class MapperFactory {


    public static AbstractMapper createMapper(MapperType mapperType, AbstractMODE mode) {
        AbstractMapper mapper = createMapper(mapperType);
        mapper.setMode(mode);
        return mapper;
    }
    
    public static AbstractMapper createMapper(MapperType mapperType) {
        switch (mapperType) {
            case bowtie:
                return new BowtieMapper();
            case bwa:
                return new BWAMapper();
            case novoalign:
                return new NovoalignMapper();
            case soap2:
                return new Soap2Mapper();
            case bowtie2:
                return new Bowtie2Mapper();
            case tmap:
                return new TmapMapper();
            default:
                // Reached only by an enum constant without a case; it falls back to BWA.
                return new BWAMapper();
        }

    }
}
