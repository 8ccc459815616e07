package graphics;

/** The colour filter that map labels are drawn with (see Component.withState). */
public enum AnchorStore {
    NONE, GRAYSCALE, GRAYSCALE_INVERT, INVERT
}
