package filter;

/** The colour filters a picture can take, in the order a swipe moves through them. */
public enum FilterType {
    NONE(null),
    GRAY(new float[]{
            0.33f, 0.59f, 0.11f, 0, 0,
            0.33f, 0.59f, 0.11f, 0, 0,
            0.33f, 0.59f, 0.11f, 0, 0,
            0, 0, 0, 1, 0}),
    SEPIA(new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0}),
    WARM(new float[]{
            1.2f, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 0.8f, 0, 0,
            0, 0, 0, 1, 0});

    /** A 4x5 ColorMatrix, or null for no change. */
    public final float[] colorMatrix;

    FilterType(float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
    }
}
