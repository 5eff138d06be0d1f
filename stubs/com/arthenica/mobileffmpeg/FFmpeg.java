package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for mobile-ffmpeg's command runner (no registry serves mobile-ffmpeg): runs Debian's ffmpeg
 * program with the arguments, blocking, and returns its exit code, or {@link Config#RETURN_CODE_CANCEL}
 * when {@link #cancel()} stopped it. Progress (ffmpeg's -progress output) goes to the statistics callback
 * and the log to the log callback when {@link Config#enableRedirection()} was called.
 */
public class FFmpeg {
    private static Process running;
    private static boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-progress", "pipe:1", "-nostats"));
        command.addAll(Arrays.asList(arguments));
        Process process;
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                process = running = new ProcessBuilder(command).start();
            } catch (IOException e) {
                return 1;
            }
        }
        Thread log = new Thread(() -> readLines(process, true), "ffmpeg-log");
        log.start();
        readLines(process, false);
        try {
            int code = process.waitFor();
            log.join();
            synchronized (FFmpeg.class) {
                running = null;
                return cancelled ? Config.RETURN_CODE_CANCEL : code;
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
    }

    public static void cancel() {
        synchronized (FFmpeg.class) {
            if (running != null) {
                cancelled = true;
                running.destroy();
            }
        }
    }

    private static void readLines(Process process, boolean log) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                log ? process.getErrorStream() : process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!Config.redirection) continue;
                if (log) {
                    LogCallback callback = Config.logCallback;
                    if (callback != null) callback.apply(line);
                } else if (line.startsWith("out_time_us=")) {
                    StatisticsCallback callback = Config.statisticsCallback;
                    try {
                        if (callback != null) callback.apply(new Statistics((int) (Long.parseLong(line.substring(12)) / 1000)));
                    } catch (NumberFormatException ignored) {
                        // "N/A" before the first frame is written
                    }
                }
            }
        } catch (IOException ignored) {
            // the process ended
        }
    }
}
