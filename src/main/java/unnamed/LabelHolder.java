/*
 * Holds a label that toString returns, plus a shared static TaggedHandler instance.
 */
package unnamed;

public final class LabelHolder {
	public static final TaggedHandler DEFAULT_INSTANCE = new TaggedHandler((byte) 4);

	public final String label;

	public LabelHolder(String label,
				String extra) {

		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}
}
