package res;

import pro.syririx.app.R;

/** Colour resource ids that the app's code reads. */
public final class ColorIds {
    public static final int background = R.color.background;

    private ColorIds() {
    }
}
