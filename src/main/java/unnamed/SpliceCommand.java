package unnamed;

public abstract class SpliceCommand implements SpliceCommandBase {
    @Override
    public String toString() {
        // Only the concrete subclass name is printed, never field values.
        return "SCTE-35 splice command: type=" + this.getClass().getSimpleName();
    }
}
