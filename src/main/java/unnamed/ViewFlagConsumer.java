/*
 * Applies a fixed integer flag to each FlagReceiver passed in, choosing the value by the kind byte
 * set at construction.
 */
package unnamed;

import java.util.function.Consumer;

public final class ViewFlagConsumer implements Consumer {
    public final byte kind;

    public ViewFlagConsumer(byte b) {
        this.kind = b;
    }

    @Override
    public final void accept(Object obj) {
        // Several kinds share a value: 4, 5 and 7 give 4; 6, 8 and 10 give 0; 1 and 9 give 256.
        // Negative kinds and kinds above 12 fall to 64, and an object that is not a FlagReceiver
        // fails the cast.
        switch (this.kind) {
            case 0:
                ((FlagReceiver) obj).applyFlag(128);
                return;
            case 1:
                ((FlagReceiver) obj).applyFlag(256);
                return;
            case 2:
                ((FlagReceiver) obj).applyFlag(512);
                return;
            case 3:
                ((FlagReceiver) obj).applyFlag(1024);
                return;
            case 4:
            case 5:
                ((FlagReceiver) obj).applyFlag(4);
                return;
            case 6:
                ((FlagReceiver) obj).applyFlag(0);
                return;
            case 7:
                ((FlagReceiver) obj).applyFlag(4);
                return;
            case 8:
                ((FlagReceiver) obj).applyFlag(0);
                return;
            case 9:
                ((FlagReceiver) obj).applyFlag(256);
                return;
            case 10:
                ((FlagReceiver) obj).applyFlag(0);
                return;
            case 11:
                ((FlagReceiver) obj).applyFlag(8);
                return;
            case 12:
                ((FlagReceiver) obj).applyFlag(2);
                return;
            default:
                ((FlagReceiver) obj).applyFlag(64);
                return;
        }
    }
}
