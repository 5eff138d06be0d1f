package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Replacement for mobile-ffmpeg's probe: runs Debian's ffprobe program on the file. */
public class FFprobe {
    /** The file's media information, or null when ffprobe cannot read it. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json", "-show_format", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) return null;
            JSONObject format = new JSONObject(out.toString("UTF-8")).getJSONObject("format");
            return new MediaInformation(format.has("duration") ? format.getString("duration") : null);
        } catch (Exception e) {
            return null;
        }
    }
}
