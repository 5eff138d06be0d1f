/*
 * Answers one of two database requests for a given log event, picked by the mode byte given at
 * construction. Mode 0 looks up the event's context id and checks whether at least one event row
 * refers to it, inside a transaction. Any other mode hands a CodecInitTask, built with variant 15,
 * to the transport's runInTransaction and returns its result as an Iterable.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ContextEventQuery implements ItemListener {
    public final byte mode;
    public final DatabaseHolder source;
    public final LogEvent contextKey;

    /**
     * The mode byte is read only by execute: 0 selects the existence check, and every other value
     * selects the CodecInitTask branch.
     */
    public ContextEventQuery(DatabaseHolder holder, LogEvent event, byte i2) {
        mode = i2;
        source = holder;
        contextKey = event;
    }

    @Override
    public final Object execute() {
        byte mode = this.mode;
        LogEvent contextKey = this.contextKey;
        DatabaseHolder source = this.source;
        switch (mode) {
            case 0:
                {
                    TransportDatabase transport = (TransportDatabase) source.transport;
                    SQLiteDatabase db = transport.openDatabase();
                    db.beginTransaction();
                    Boolean hasEvents;
                    try {
                        // A null id means the event's context has no row, so the answer is false
                        // without querying the events table.
                        Long contextId = TransportDatabase.findContextId(db, contextKey);
                        if (contextId == null) {
                            hasEvents = Boolean.FALSE;
                        } else {
                            Cursor cursor = transport.openDatabase()
                                    .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                    new String[]{contextId.toString()});
                            try {
                                // Because of LIMIT 1, moveToNext is true exactly when at least one
                                // event row carries that context id.
                                hasEvents = cursor.moveToNext();
                            } finally {
                                cursor.close();
                            }
                        }
                        // Reached only if neither the lookup nor the query threw. If either
                        // throws, the finally block ends the transaction without marking it
                        // successful, and the exception propagates.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return hasEvents;
                }
            default:
                {
                    TransportDatabase transport = (TransportDatabase) source.transport;
                    return (Iterable) transport.runInTransaction(new CodecInitTask(transport, contextKey, (byte) 15));
                }
        }
    }
}
