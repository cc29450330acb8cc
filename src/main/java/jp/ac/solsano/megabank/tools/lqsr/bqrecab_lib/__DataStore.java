/*
 * Fixed-size three-dimensional table of long counters, addressed by three indices, with add, set,
 * get and a text dump.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

public class __DataStore {
    public final int size_x;
    public final int size_y;
    public final int size_z;
    public long data[][][];
    public __DataStore(int x, int y, int z) {
        size_x = x;
        size_y = y;
        size_z = z;
        data = new long[x][y][z];
    }
    public void add(int i, int x, int y, int z) {
        // The check only reports index:size pairs on stderr; the array access still runs and
        // throws if an index is out of range.
        if (x > size_x || y > size_y || z > size_z) {
            System.err.printf("%d:%d,%d:%d,%d:%d\n",x,size_x,y,size_y,z,size_z);
        }
        data[x][y][z] += i;
    }
    public void add(long i, int x, int y, int z) {
        if (x > size_x || y > size_y || z > size_z) {
            System.err.printf("%d:%d,%d:%d,%d:%d\n",x,size_x,y,size_y,z,size_z);
        }
        // Near Long.MAX_VALUE the increment is dropped with a message rather than wrapping; the
        // int overload has no such guard.
        if (data[x][y][z] > Long.MAX_VALUE - 10) {
            System.err.printf("Long Overflow");
            return;
        }
        data[x][y][z] += i;
    }
    public long get(int x, int y, int z) {
        if (x > size_x || y > size_y || z > size_z) {
            System.err.printf("%d:%d,%d:%d,%d:%d\n",x,size_x,y,size_y,z,size_z);
        }
        return data[x][y][z];
    }
    public void dump() {
        // Prints each x,y row of z values as comma-separated numbers on one stdout line, with x
        // outermost.
        for (int x=0; x < size_x; x++) {
            for (int y=0; y < size_y; y++) {
                for (int z=0; z < size_z; z++) {
                    System.out.printf("%d,",data[x][y][z]);
                }
                System.out.printf("\n");
            }
        }
        return;
    }
    public void set(long i, int x, int y, int z) {
        if (x > size_x || y > size_y || z > size_z) {
            System.err.printf("%d:%d,%d:%d,%d:%d\n",x,size_x,y,size_y,z,size_z);
        }
        data[x][y][z] = i;
    }
}
