/*
 * Singleton encoder that writes a DroppedEventsCounter to a ValueSink as two fields: first
 * eventsDroppedCount as a long under tag 1, then reason as an object under tag 3. Each field
 * descriptor carries an unmodifiable map from TagAnnotation.class to its FieldTag.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public final class DroppedEventEncoder implements ValueEncoder {
    public static final DroppedEventEncoder instance = new DroppedEventEncoder();
    public static final EncoderField eventsDroppedCountKey;
    public static final EncoderField reasonKey;

    static {
        final FieldTag eventsDroppedCountEncoder = new FieldTag(1);
        final HashMap map1 = new HashMap<>();
        map1.put(TagAnnotation.class, eventsDroppedCountEncoder);
        // The map is copied before it is wrapped, so the descriptor shares no map with map1.
        eventsDroppedCountKey = new EncoderField("eventsDroppedCount", Collections.unmodifiableMap(new HashMap<>(map1)));
        final FieldTag reasonEncoder = new FieldTag(3);
        final HashMap map2 = new HashMap<>();
        map2.put(TagAnnotation.class, reasonEncoder);
        reasonKey = new EncoderField("reason", Collections.unmodifiableMap(new HashMap<>(map2)));
    }

    @Override
    public final void encode(final Object value, final Object output) throws IOException {
        // Any other value or sink type fails these casts with ClassCastException.
        final DroppedEventsCounter counter = (DroppedEventsCounter) value;
        final ValueSink valueSink = (ValueSink) output;
        valueSink.visitLong(DroppedEventEncoder.eventsDroppedCountKey, counter.eventsDroppedCount);
        valueSink.visitObject(DroppedEventEncoder.reasonKey, counter.reason);
    }
}
