/*
 * Makes Robolectric's WebView lay out and draw like an ordinary View. onMeasure and setFrame call
 * View's own versions through the PlainView reflector and turn drawing back on. onDraw finds the
 * first http image in the last loaded HTML, fetches it once per URL with firstImage and stretches
 * it over the view. The fetched bitmap and its URL are cached per WebView.
 */
package com.zenbelix.buyume.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's WebView hands measuring and its frame to a browser engine that is not there, so it
 * stays 0 x 0 and draws into no cache. This shadow (for the start and the tests) measures and
 * frames it as a plain View, so the page's area can be drawn, as a screen capture of it does, and
 * draws the first image of a page that is one image (a JPEG or an MJPEG stream), as a browser
 * shows it.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    /**
     * Matches only an img tag whose src is in single quotes and starts with http. The URL is
     * captured as group 1.
     */
    private static final Pattern IMAGE = Pattern.compile("<img [^>]*src='(http[^']+)'");
    @RealObject
    private WebView realWebView;
    private String imageUrl;
    private Bitmap image;

    @Implementation
    protected void onDraw(Canvas canvas) {
        // With no loaded data the matcher sees an empty string, finds no image, and nothing is
        // drawn.
        Matcher page = IMAGE.matcher(getLastLoadData() == null ? "" : getLastLoadData().data);
        if (!page.find()) {
            return;
        }
        // The image is fetched again when the URL changes or when the last fetch gave null. A
        // failing URL is therefore retried on every draw.
        if (image == null || !page.group(1).equals(imageUrl)) {
            imageUrl = page.group(1);
            image = firstImage(imageUrl);
        }
        if (image != null) {
            // The whole image is scaled to the view's current bounds, which onMeasure and setFrame
            // make non-zero.
            canvas.drawBitmap(image, null, new Rect(0, 0, realWebView.getWidth(), realWebView.getHeight()), null);
        }
    }

    /** The image at url, or the first frame of a multipart stream there (its part's length). */
    @SuppressWarnings("deprecation")
    private static Bitmap firstImage(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(2000);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // If the response has no overall length, as with a multipart stream, this is negative
            // and the loop below looks for a part's own Content-Length header.
            int length = connection.getContentLength();
            String line;
            while (length < 0 && (line = in.readLine()) != null) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:". The value after it is the number of
                    // bytes in the part's body.
                    length = Integer.parseInt(line.substring(15).trim());
                    // The part's headers end at an empty line; the image bytes start right after
                    // it. If the stream ends first, readLine returns null and the RuntimeException
                    // handler returns null.
                    while (!in.readLine().isEmpty()) {
                        // the part's other headers
                    }
                }
            }
            // If no length was found, length is still negative, so this throws and the handler
            // returns null.
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            in.close();
            return BitmapFactory.decodeByteArray(bytes, 0, length);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without this, a View that is set not to draw would never get onDraw called.
        realWebView.setWillNotDraw(false); // as the engine sets it up
        // Calls View's own implementation directly, skipping WebView's, so the measure specs are
        // applied as they would be for any View.
        reflector(PlainView.class, realWebView).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, realWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
