package com.arthenica.mobileffmpeg;

/**
 * Replacement for mobile-ffmpeg's settings (no registry serves mobile-ffmpeg; {@link FFmpeg} runs Debian's
 * ffmpeg program): return codes, and the callbacks that get the program's log lines and progress once
 * redirection is on.
 */
public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile boolean redirection;
    static volatile StatisticsCallback statisticsCallback;
    static volatile LogCallback logCallback;

    public static void enableRedirection() {
        redirection = true;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }
}
