package unnamed;

/**
 * The keyframe state a CanvasLayer draws.
 */
public final class DrawState {
}
