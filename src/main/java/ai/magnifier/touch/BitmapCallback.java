/*
 * Callback that receives a Bitmap through onBitmap.
 */
package ai.magnifier.touch;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}
