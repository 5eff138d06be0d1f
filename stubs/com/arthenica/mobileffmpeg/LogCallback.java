package com.arthenica.mobileffmpeg;

/** Replacement for mobile-ffmpeg's log callback: gets each line ffmpeg writes to its log. */
public interface LogCallback {
    void apply(String line);
}
