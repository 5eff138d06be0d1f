/*
 * Builder for a RecordList message. Each add method first makes the builder's message mutable,
 * then builds the given child builder and appends the result through RecordList's static add
 * helpers.
 */
package unnamed;

public final class RecordListBuilder extends ProtoLiteBuilder {
    public RecordListBuilder(ProtoLiteMessage defaultInstance) {
        super(defaultInstance);
    }

    public final void addEntry(RecordEntryBuilder recordEntryBuilder) {
        ensureMutable();
        RecordList.addEntryInternal((RecordList) this.message, (RecordEntry) recordEntryBuilder.build());
    }

    public final void addRecord(RecordBuilder recordBuilder) {
        ensureMutable();
        RecordList.addRecordInternal((RecordList) this.message, (Record) recordBuilder.build());
    }
}
