/*
 * Abstract contract for a recalibration method over fragments; BQReCab_B calls only Recalibrator,
 * pooling each returned list of quality strings as candidates for one read.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

import java.util.ArrayList;

public abstract class BQ_ReCalibrator {
    public abstract void TableCoordinator(Fragment_p frag);
    public abstract ArrayList<String> Recalibrator(__Fragment rFrag);
    public abstract void setData(String prefix);
    public abstract void pushData(String filename);
    public abstract void dumpData(String filename);
    public abstract void loadDump(String filename);
    public abstract void dumpfreq(String filename);
}
