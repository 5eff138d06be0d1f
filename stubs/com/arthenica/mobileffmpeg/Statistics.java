package com.arthenica.mobileffmpeg;

/** Replacement for mobile-ffmpeg's progress report. */
public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }
}
