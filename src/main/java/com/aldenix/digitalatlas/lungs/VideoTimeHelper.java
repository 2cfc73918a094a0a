/*
 * Turns milliseconds into mm:ss text and maps playback positions to and from a 0 to 100 scale.
 */
package com.aldenix.digitalatlas.lungs;

/** Time text and seek bar arithmetic of the players; the seek bar runs from 0 to 100. */
public class VideoTimeHelper {

    /** 65000 ms gives "01:05". */
    public String formatTime(int ms) {
        // Partial seconds are dropped and minutes never wrap: 65999 ms also gives 01:05, and
        // 3600000 ms gives 60:00.
        int seconds = ms / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public int calculateProgress(int currentMs, int totalMs) {
        // totalMs must be above zero. The long product keeps currentMs * 100 from overflowing int.
        return (int) ((long) currentMs * 100 / totalMs);
    }

    /** Rounds up, so that calculateProgress gives the same progress back. */
    public int calculateSeekPosition(int progress, int totalMs) {
        // Example: with totalMs 1001 and progress 50, (50050 + 99) / 100 = 501 ms, and 501 * 100 /
        // 1001 = 50; rounding down to 500 would give back 49.
        return (int) (((long) progress * totalMs + 99) / 100);
    }
}
