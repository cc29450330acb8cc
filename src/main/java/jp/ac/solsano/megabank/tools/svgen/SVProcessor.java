/*
 * Writes bases one at a time to the FASTAWriter, and the head variant decides whether each base
 * passes through, is held, is dropped, or comes with extra bases. setSVList must be called before
 * writeBase. When a variant's last base arrives, update_iterator removes it and moves on.
 * inverse_stack and duplicate_list carry held bases between writeBase calls, so each variant's
 * bases must arrive in address order without gaps.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.log4j.Logger;

/**
 * Applies non-translocation variants to a stream of bases. The list must be sorted by the FASTA's
 * sequence order and start and must not overlap, because only the head entry, firstSVBedInfo, is ever checked against
 * a base.
 */
public class SVProcessor {
    Logger logger = Logger.getLogger("SVProcessor");
    Configuration config = Configuration.getInstance();
    private FASTAWriter writer;
    private ArrayList<SVBedInfo> svlist;
    private Iterator<SVBedInfo> iterator;
    private SVBedInfo firstSVBedInfo = null;
    /**
     * Holds the bases of an INV range until its last base arrives.
     */
    private Stack<Base> inverse_stack;
    /**
     * Bases of a DUP range already written once, kept for the repeats.
     */
    private ArrayList<Base> duplicate_list;
    private MersenneTwister mersenneTwister;

    public SVProcessor() {
        inverse_stack = new Stack<Base>();
        duplicate_list = new ArrayList<Base>();
        writer = new FASTAWriter();
        mersenneTwister = new MersenneTwister(config.getSeed());
    }

    public void setFASTAWriter(FASTAWriter writer) {
        this.writer = writer;
    }

    /**
     * The list passed in is edited in place, here and in update_iterator, so the caller sees
     * translocations and finished variants disappear from it.
     */
    public void setSVList(ArrayList<SVBedInfo> svlist) {
        this.svlist = removeTranslocation(svlist);
        iterator = this.svlist.iterator();
        if (iterator.hasNext()) {
            firstSVBedInfo = iterator.next();
            logger.debug("firstSVBedInfo : " + firstSVBedInfo);
        }
    }

    public void writeChromName(String chrom) {
        writer.writeChromName(chrom);
    }

    public void writeBase(Base base) {
        applySV(base);
    }

    public void close() {
        writer.close();
    }

    private void applySV(Base base) {
        int originalAddress = base.getOriginalAddress();
        if (firstSVBedInfo != null && isApplicable(firstSVBedInfo, base)) {
            SVType type = firstSVBedInfo.getType();
            long sv_end = 0;
            switch (type) {
            // Reverse complement: bases are pushed until end - 1, then popped and complemented, so
            // for start 10 and end 13 holding A, C, G the output is the complements of G, C, A.
            case INV:
                sv_end = firstSVBedInfo.getEnd();
                if ((sv_end - 1) == originalAddress) {
                    inverse_stack.push(base);
                    Base inversed_base = null;
                    while (!inverse_stack.empty()) {
                        inversed_base = Dna.complement(inverse_stack.pop());
                        writer.writeBase(inversed_base);
                    }
                    update_iterator();
                } else {
                    inverse_stack.push(base);
                }
                break;
            // The extra bytes are written before the base at start, as new Base objects with only
            // the base byte set.
            case INS:
                String extra = firstSVBedInfo.getExtra();
                byte[] byte_extra = extra.getBytes();
                for (byte b : byte_extra) {
                    Base insert_base = new Base();
                    insert_base.setBase(b);
                    writer.writeBase(insert_base);
                }
                writer.writeBase(base);
                update_iterator();
                break;
            // Every base in [start, end) is dropped; only reaching end - 1 advances the head.
            case DEL:
                sv_end = firstSVBedInfo.getEnd();
                if ((sv_end - 1) == originalAddress) {
                    // skip
                    update_iterator();
                }
                break;
            // Drops the range like DEL, and if extra splits on ':' into exactly two parts, writes
            // the second part in its place, e.g. extra X:T leaves T.
            case INDEL:
                sv_end = firstSVBedInfo.getEnd();
                if ((sv_end - 1) == originalAddress) {
                    String indel_extra = firstSVBedInfo.getExtra();
                    String[] indel_extras = indel_extra.split(":");
                    if (indel_extras.length == 2) {
                        byte[] indel_insert = indel_extras[1].getBytes();
                        for (byte indel_byte : indel_insert) {
                            Base indel_base = new Base();
                            indel_base.setBase(indel_byte);
                            writer.writeBase(indel_base);
                        }
                    }
                    update_iterator();
                }
                break;
            // Each base is written as it arrives and saved; at end - 1 the saved run is written
            // extra more times, so ACG with extra 2 gives ACGACGACG. A non-integer extra throws
            // NumberFormatException.
            case DUP:
                sv_end = firstSVBedInfo.getEnd();
                if ((sv_end - 1) == originalAddress) {
                    duplicate_list.add(base);
                    writer.writeBase(base);
                    int repeat = Integer.valueOf(firstSVBedInfo.getExtra());
                    while (repeat > 0) {
                        for (Base b : duplicate_list) {
                            writer.writeBase(b);
                        }
                        repeat -= 1;
                    }
                    duplicate_list.clear();
                    update_iterator();
                } else {
                    duplicate_list.add(base);
                    writer.writeBase(base);
                }
                break;
            // The base keeps its sequence and address and takes the first byte after the first
            // ':', so extra A:G turns it into G.
            case SNP:
                String snp_extra = firstSVBedInfo.getExtra();
                String[] snp_data = snp_extra.split(":");
                byte[] snp_new_byte = snp_data[1].getBytes();
                base.setBase(snp_new_byte[0]);
                writer.writeBase(base);
                update_iterator();
                break;
            default:
            }
        } else {
            writer.writeBase(base);
        }
    }

    /**
     * True only when the names match and the address hits the variant: SNP and INS at start only,
     * and range types anywhere in [start, end); for example, start 10 and end 13 match 10, 11 and
     * 12. Other types never match.
     */
    private boolean isApplicable(SVBedInfo bedinfo, Base base) {
        String sv_name = bedinfo.getRname();
        String base_name = base.getChromosome();
        if (sv_name.equals(base_name)) {
            long originalAddress = base.getOriginalAddress();
            long sv_start = bedinfo.getStart();
            long sv_end = bedinfo.getEnd();
            SVType type = bedinfo.getType();
            switch (type) {
            case SNP:
            case INS:
                if (originalAddress == sv_start) {
                    return true;
                }
                break;
            case INV:
            case DEL:
            case INDEL:
            case DUP:
                if (!((originalAddress < sv_start) || (originalAddress >= sv_end))) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Removing through the iterator also drops the finished head from the list; the next entry
     * then becomes the head.
     */
    private void update_iterator() {
        iterator.remove();
        if (iterator.hasNext()) {
            firstSVBedInfo = iterator.next();
            logger.debug("firstSVBedInfo : " + firstSVBedInfo);
        }

    }

    /**
     * Deletes TRA entries from the given list itself and returns that same list, so the per-base
     * pass never sees them.
     */
    private ArrayList<SVBedInfo> removeTranslocation(ArrayList<SVBedInfo> svlist) {
        for (Iterator<SVBedInfo> iterator = svlist.iterator(); iterator.hasNext();) {
            SVBedInfo svbedinfo = iterator.next();
            SVType type = svbedinfo.getType();
            if (type == SVType.TRA) {
                iterator.remove();
            }
        }
        return svlist;
    }

    /**
     * Picks one of the three other bases. The table repeats A, C, G after T, so index plus 1 to 3
     * wraps around, and T gives A, C or G. A base outside the uppercase table makes x out of
     * range, logs an error and leaves setBase uncalled.
     */
    @Deprecated
    private Base snpTransform(Base base) {
        Base new_base = new Base();
        new_base.setChromosome(base.getChromosome());
        new_base.setOriginalAddress(base.getOriginalAddress());

        byte[] bases = {'A', 'C', 'G', 'T', 'A', 'C', 'G'};
        int index = 0;

        for (byte b : bases) {
            if (base.getBase() == b) {
                break;
            }
            index += 1;
        }
        int x = index + Math.abs(mersenneTwister.nextInt()) % 3 + 1;
        if (x >= 0 && x < bases.length) {
            new_base.setBase(bases[x]);
        } else {
            logger.error("invalid index value : " + x);
        }

        return new_base;
    }
}
