/*
 * Puts text on the Robolectric clipboard and runs ClipboardWatcher.check with a callback that adds
 * each reported link to detected. The callback has run by the time check returns, so the list can
 * be asserted right after; JUnit makes a new instance per test, so detected starts empty each
 * time.
 */
package vn.alvirex.app;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> detected = new ArrayList<>();

    /**
     * Replaces the primary clip before each check, so every call sees only the latest copy.
     */
    private void copyAndCheck(String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
        ClipboardWatcher.check(context, detected::add);
    }

    @Test
    public void aProductLinkOnTheClipboardIsDetected() {
        copyAndCheck("Mua cái này nè https://shp.ee/Ab3xYz nhé");
        assertEquals(List.of("https://shp.ee/Ab3xYz"), detected);
    }

    @Test
    public void trailingPunctuationIsDroppedAndTheSameLinkIsDetectedOnce() {
        // The brackets and the trailing ")." are stripped; the bare copy of the same link is not
        // reported again, and the same path on example.com is not reported at all.
        copyAndCheck("(https://vn.shopee.vn/Ao-i.1.2).");
        copyAndCheck("https://vn.shopee.vn/Ao-i.1.2");
        copyAndCheck("https://example.com/Ao-i.1.2");
        assertEquals(List.of("https://vn.shopee.vn/Ao-i.1.2"), detected);
    }
}
