package res;

import pro.syririx.app.R;

/** String resource ids that the app's code reads. */
public final class StringIds {
    public static final int homeUrl = R.string.home_url;

    private StringIds() {
    }
}
