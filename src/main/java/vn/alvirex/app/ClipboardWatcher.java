/*
 * Reads the first item of the primary clipboard and finds the first URL on a Shopee host in its
 * text. It trims trailing punctuation from that URL and passes it to the callback, but only when
 * it differs from the last URL handled. Every failure, including a missing clipboard service, is
 * ignored silently.
 */
package vn.alvirex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Theo dõi clipboard để tự bắt link Shopee.
 */
public final class ClipboardWatcher {
    /**
     * Allows one optional subdomain label before shopee.vn, shp.ee or shope.ee. It requires at
     * least one path character and stops at whitespace, quotes or angle brackets.
     */
    private static final Pattern SHOPEE_PATTERN = Pattern.compile(
            "https?://(?:[a-zA-Z0-9_-]+\\.)?(?:shopee\\.vn|shp\\.ee|shope\\.ee)/[^\\s\"'<>]+",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Static, so it is shared by all callers and lasts only as long as the process. It is updated
     * even when callback is null.
     */
    private static String lastHandledUrl = "";

    public interface Callback {
        void onShopeeLinkDetected(String url);
    }

    public static void check(Context context, Callback callback) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) return;
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null) return;
            String raw = text.toString().trim();
            Matcher matcher = SHOPEE_PATTERN.matcher(raw);
            if (matcher.find()) {
                // Removes a trailing run of ")", ",", "." or ";", so a link followed by ")." in
                // text loses both characters.
                String detectedUrl = matcher.group().replaceAll("[),.;]+$", "");
                // Tránh làm phiền người dùng khi họ quay về app nhiều lần với cùng một clipboard.
                if (!detectedUrl.equals(lastHandledUrl)) {
                    lastHandledUrl = detectedUrl;
                    if (callback != null) {
                        callback.onShopeeLinkDetected(detectedUrl);
                    }
                }
            }
        } catch (Exception ignored) {
            // Bỏ qua lỗi khi đọc clipboard.
        }
    }
}
