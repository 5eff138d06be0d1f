/*
 * Thin static wrappers over android.system.Os for closing, duplicating and seeking a file
 * descriptor. close and duplicate pass ErrnoException through as a declared checked exception,
 * while seek rethrows it unchecked.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;

public abstract class FileDescriptorUtil {
    public static void close(FileDescriptor fileDescriptor) throws ErrnoException {
        Os.close(fileDescriptor);
    }

    public static FileDescriptor duplicate(FileDescriptor fileDescriptor) throws ErrnoException {
        return Os.dup(fileDescriptor);
    }

    public static long seek(FileDescriptor fileDescriptor, long offset, int whence) {
        try {
            return Os.lseek(fileDescriptor, offset, whence);
        } catch (ErrnoException e) {
            throw rethrowUnchecked(e);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged and callers need
        // not declare it.
        throw (T) thrown;
    }
}
