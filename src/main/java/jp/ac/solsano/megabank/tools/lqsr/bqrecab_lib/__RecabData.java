/*
 * Fixed-size three-dimensional table of characters, set and read through three indices.
 */
package jp.ac.solsano.megabank.tools.lqsr.bqrecab_lib;

public class __RecabData {
    public final int size_x;
    public final int size_y;
    public final int size_z;

    public char data[][][];
    public __RecabData(int x, int y, int z) {
        size_x = x;
        size_y = y;
        size_z = z;
        data = new char[x][y][z];
    }

    public void set(char chr, int x, int y, int z) {
        data[x][y][z] = chr;
    }
    public char get(int x, int y, int z) {
        // Reports size:index pairs, the opposite order to __DataStore, and still performs the
        // access.
        if (x > size_x || y > size_y || z > size_z) {
            System.err.printf("%d:%d,%d:%d,%d:%d\n",size_x,x,size_y,y,size_z,z);
        }
        return data[x][y][z];
    }
    public void dump() {
        // Dumps to stderr one x,y row per line, unlike __DataStore, which prints to stdout.
        for (int x=0; x < size_x; x++) {
            for (int y=0; y < size_y; y++) {
                for (int z=0; z < size_z; z++) {
                    System.err.printf("%c,",data[x][y][z]);
                }
                System.err.printf("\n");
            }
        }
        return;
    }
}
