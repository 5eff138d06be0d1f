/*
 * Token that holds the parts of a doctype declaration as they are read: name, public and system
 * identifiers, an extra data buffer, and flags for forced quirks and a missing name. reset()
 * returns it to its constructed state, so one instance can be refilled for each doctype.
 */
package unnamed;

public final class DoctypeToken extends ParseToken {
    public final TextAccumulator name;
    /**
     * Null until set, and cleared back to null by reset.
     */
    public String pubSysKey;
    public final TextAccumulator publicIdentifier;
    public final TextAccumulator systemIdentifier;
    public final TextAccumulator dataBuffer;
    public boolean forceQuirks;
    public boolean missingName;

    public DoctypeToken() {
        super(1);
        this.name = new TextAccumulator((byte) 12, false);
        this.pubSysKey = null;
        this.publicIdentifier = new TextAccumulator((byte) 12, false);
        this.systemIdentifier = new TextAccumulator((byte) 12, false);
        this.dataBuffer = new TextAccumulator((byte) 12, false);
        this.forceQuirks = false;
        this.missingName = false;
    }

    @Override
    public final void reset() {
        // Positions go back to -1 along with every buffer and flag; toString prints only the name.
        startPos = -1;
        endPos = -1;
        this.name.clear();
        this.pubSysKey = null;
        this.publicIdentifier.clear();
        this.systemIdentifier.clear();
        this.dataBuffer.clear();
        this.forceQuirks = false;
        this.missingName = false;
    }

    public final String toString() {
        return "<!doctype " + this.name.asString() + ">";
    }
}
