/*
 * Computes an approximate colour for a bitmap by averaging the RGB channels of at most its
 * top-left 7x7 pixels; alpha is ignored.
 */
package app.common2;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapColorUtil {

    // Averages the colour of the top-left 7x7 block of the bitmap
    public static int getAverageColor(Bitmap bmp) {
        long redBucket = 0;
        long greenBucket = 0;
        long blueBucket = 0;
        long pixelCount = 0;
        int width = Math.min(bmp.getWidth(), 7);
        int height = Math.min(bmp.getHeight(), 7);
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                // getPixel takes (x, y), so the outer variable walks columns up to width and the
                // inner one walks rows up to height.
                int c = bmp.getPixel(y, x);
                pixelCount++;
                // Channels are summed while still shifted into place, in longs, so the sums cannot
                // overflow.
                redBucket += (c & 0xFF0000);
                greenBucket += (c & 0xFF00);
                blueBucket += (c & 0xFF);
            }
        }
        // Each sum is divided by the count before being shifted down; a bitmap with no pixels
        // makes the count 0, so callers must pass at least one pixel.
        return Color.rgb((int) ((redBucket / pixelCount >> 16) & 0xFF),
                (int) ((greenBucket / pixelCount >> 8) & 0xFF),
                (int) (blueBucket / pixelCount & 0xFF));
    }
}
