/*
 * Picks which blocks of a preview get rendered, so that at most MAX_RENDERED_BLOCKS go to the
 * client.
 */
package com.renvavel.tideforgeforemen;

/** Limits how many blocks a blueprint preview renders. */
public final class BlueprintPreviewPolicy {
    public static final int MAX_RENDERED_BLOCKS = 1024;

    private BlueprintPreviewPolicy() {
    }

    /** Returns deterministic indexes evenly distributed across the complete plan. */
    public static int[] sampledIndexes(int totalBlocks) {
        if (totalBlocks <= 0) return new int[0];
        int rendered = Math.min(totalBlocks, MAX_RENDERED_BLOCKS);
        int[] indexes = new int[rendered];
        if (rendered == totalBlocks) {
            for (int i = 0; i < rendered; i++) indexes[i] = i;
            return indexes;
        }
        if (rendered == 1) {
            indexes[0] = 0;
            return indexes;
        }
        // Spreads picks from 0 to totalBlocks-1 inclusive; with 2048 blocks, index i maps to
        // i*2047/1023, giving 0, 2, 4, ... 2047. The long product avoids int overflow for large
        // plans.
        for (int i = 0; i < rendered; i++) {
            indexes[i] = (int) (((long) i * (totalBlocks - 1)) / (rendered - 1));
        }
        return indexes;
    }
}
