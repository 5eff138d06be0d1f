package unnamed;

/**
 * A stream the AppGlobals version keeps in its left, right and bottom panel slots.
 */
public final class PanelView {
}
