package unnamed;

import java.io.IOException;
import com.google.firebase.encoders.FieldDescriptor;

/**
 * Receives values together with their key, either as a {@code long} or as an
 * object. Each call returns the sink for chaining.
 */
public interface ValueSink {
    /** Receives a {@code long} value. */
    ValueSink visitLong(FieldDescriptor field, long value)
            throws IOException;

    /** Receives an object value. */
    ValueSink visitObject(FieldDescriptor field, Object value)
            throws IOException;
}
