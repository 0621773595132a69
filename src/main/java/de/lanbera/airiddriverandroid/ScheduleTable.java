/*
 * Holds seven rows of two 16-bit values for a terminal, each starting at -1. parseTable replaces
 * the whole table only when all 28 bytes decode to valid values; on failure the old table stays.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

public class ScheduleTable {
    private static final String TAG = ScheduleTable.class.getSimpleName();
    private final AirIdTerminal reader;
    private int[][] table = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};

    protected ScheduleTable(AirIdTerminal reader) {
        this.reader = reader;
    }

    /**
     * Parses 7 rows of two big-endian 16-bit values; 0xFFFF means unset.
     */
    protected boolean parseTable(byte[] data) {
        if (data.length != 28) return false;
        int[][] table = new int[7][2];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 2; j++) {
                // Row i, column j reads byte i*4+j*2 as the high byte and the next one as the low
                // byte. For example, 05 A0 gives 1440, the largest value accepted, and FF FF
                // becomes -1.
                table[i][j] = (data[i * 4 + j * 2] & 0xFF) * 256 + (data[i * 4 + j * 2 + 1] & 0xFF);
                if (table[i][j] == 0xFFFF) table[i][j] = -1;
                if (table[i][j] > 0x5A0) {
                    Log.e(TAG, "parsed invalid value for " + i + " " + table[i][j]);
                    return false;
                }
            }
        }
        this.table = table;
        return true;
    }
}
