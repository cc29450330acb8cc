/*
 * Orders variants by sequence name as strings, then by start ascending; equal name and start
 * compare as 0, so a stable sort keeps their input order.
 */
package jp.ac.solsano.megabank.tools.svgen;

import java.util.Comparator;

public class SVSortComparator implements Comparator<SVBedInfo> {
    @Override
    public int compare(SVBedInfo s, SVBedInfo t) {
        int rc = 0;
        rc = s.getRname().compareTo(t.getRname());
        if (rc == 0) {
            if (s.getStart() > t.getStart()) {
                rc = 1;
            } else if (s.getStart() < t.getStart()) {
                rc = -1;
            } else {
                rc = 0;
            }
        }
        return rc;
    }
}
