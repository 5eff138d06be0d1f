package com.arthenica.mobileffmpeg;

/** Replacement for mobile-ffmpeg's progress callback, called as ffmpeg reports progress. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
