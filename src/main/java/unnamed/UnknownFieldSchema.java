/*
 * Message schema that handles only the unknown-field set of a lite protobuf message: it sizes,
 * hashes, compares and merges those fields, and builds new instances from the stored message.
 * getSerializedSize caches its total in the field set, so later calls return the stored value.
 */
package unnamed;

public final class UnknownFieldSchema implements MessageSchema {
    /**
     * Prototype message from which newInstance builds results.
     */
    public final ProtoMessage message;

    public UnknownFieldSchema(SchemaContext context, ProtoMessage message) {
        this.message = message;
    }

    @Override
    public final void writeTo(Object target, OutputWriter writer) {
        throw new ClassCastException();
    }

    @Override
    public final void parseFrom(Object target, byte[] data, int offset, int limit, DecodeState state) {
        ProtoLiteMessage lite = ((ProtoLiteMessage) target);
        if (lite.unknownFields == UnknownFields.EMPTY) {
            lite.unknownFields = UnknownFields.createMutable();
        }
        throw new ClassCastException();
    }

    @Override
    public final int getSerializedSize(ProtoLiteMessage lite) {
        UnknownFields fields = lite.unknownFields;
        // -1 marks a size that has not been computed; any other value is returned as it is.
        int size = fields.memoizedSize;
        if (size == -1) {
            int total = 0;
            for (int index = 0; index < fields.count; index++) {
                // A protobuf tag keeps the field number above the low three wire-type bits, so
                // shifting right by three gives the number; a tag of 42 gives field 5.
                int fieldNumber = fields.tags[index] >>> 3;
                ByteData value = (ByteData) fields.values[index];
                // Each entry is sized as an item with an opening and a closing tag of equal size,
                // hence the doubling, plus a type-id tag followed by the field number as a varint,
                // plus the value as a length-delimited payload with its own tag.
                int itemTags = MeshData.varintSize(8) << 1;
                int typeIdTag = MeshData.varintSize(16);
                int typeIdSize = MeshData.varintSize(fieldNumber) + typeIdTag;
                int messageTag = MeshData.varintSize(24);
                int length = value.size();
                total += itemTags + typeIdSize + SizeMath.lengthDelimitedSize(length, length, messageTag);
            }
            // Cached so repeated size queries skip the loop.
            fields.memoizedSize = total;
            return total;
        }
        return size;
    }

    @Override
    public final int computeHashCode(ProtoLiteMessage lite) {
        // Hashing and equality both look only at the unknown fields, which keeps them consistent
        // with each other.
        return lite.unknownFields.hashCode();
    }

    @Override
    public final ProtoLiteMessage newInstance() {
        ProtoMessage message = this.message;
        if ((message instanceof ProtoLiteMessage)) {
            // A lite prototype is copied directly.
            return ((ProtoLiteMessage) message).copyInstance();
        }
        MessageBuilder builder = (MessageBuilder) ((ProtoLiteMessage) message).dynamicMethod(5);
        boolean initialized = builder.result.isInitialized();
        ProtoLiteMessage result = builder.result;
        if (!initialized) {
            return result;
        }
        // The built result is made immutable only when it is initialized; an uninitialized one is
        // returned as it is.
        result.makeImmutable();
        return builder.result;
    }

    @Override
    public final boolean isInitialized(Object target) {
        throw new ClassCastException();
    }

    @Override
    public final boolean isEqual(ProtoLiteMessage first, ProtoLiteMessage second) {
        if (first.unknownFields.equals(second.unknownFields)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void mergeFrom(Object target, Object source) {
        // Merging the unknown fields is handed to SchemaHelper.
        SchemaHelper.mergeUnknown(target, source);
    }

    @Override
    public final void discardUnknownFields(Object target) {
        UnknownFields fields = ((ProtoLiteMessage) target).unknownFields;
        if (fields.mutable) {
            fields.mutable = false;
        }
        throw new ClassCastException();
    }
}
