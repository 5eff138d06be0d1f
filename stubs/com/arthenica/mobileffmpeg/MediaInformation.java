package com.arthenica.mobileffmpeg;

/** Replacement for mobile-ffmpeg's probe result: what ffprobe says of the container. */
public class MediaInformation {
    private final String duration;

    MediaInformation(String duration) {
        this.duration = duration;
    }

    /** Duration in seconds as ffprobe prints it (e.g. "183.520000"), null when unknown. */
    public String getDuration() {
        return duration;
    }
}
