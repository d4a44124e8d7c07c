package androidx.media;

import java.util.List;

/**
 * Catches what the service sends to a media browser: Result's constructor and callback are
 * package-private.
 */
public class BrowserResult<T> extends MediaBrowserServiceCompat.Result<List<T>> {
    /**
     * Null until the service sends its result.
     */
    public List<T> items;

    public BrowserResult() {
        // The argument only labels the result.
        super("test");
    }

    @Override
    void onResultSent(List<T> result) {
        items = result;
    }
}
