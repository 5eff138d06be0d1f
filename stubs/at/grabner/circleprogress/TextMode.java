package at.grabner.circleprogress;

/** Replacement for CircleProgressView's text modes: TEXT shows the text set on the view. */
public enum TextMode {
    TEXT
}
