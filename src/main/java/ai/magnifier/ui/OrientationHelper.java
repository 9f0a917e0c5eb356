package ai.magnifier.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Reports display rotation in degrees through onDegreesChanged. It reports once on start, then
 * only when the rotation value changes; stop ends the reports.
 */
abstract class OrientationHelper {
    private int currentDegrees = 0;
    Display display;
    // display rotation constant to degrees
    static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();
    private final OrientationEventListener orientationListener;

    public abstract void onDegreesChanged(int degrees);

    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.put(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }

    public void start(Display display) {
        this.display = display;
        this.orientationListener.enable();
        onRotationChanged(ROTATION_DEGREES.get(display.getRotation()));
    }

    public void stop() {
        this.orientationListener.disable();
    }

    void onRotationChanged(int degrees) {
        this.currentDegrees = degrees;
        onDegreesChanged(degrees);
    }

    public OrientationHelper(Context context) {
        this.orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown orientation and events before start sets display are ignored. A
                // rotation is reported only when it differs from the last one reported, start's
                // included.
                if (!(orientation == ORIENTATION_UNKNOWN || OrientationHelper.this.display == null)) {
                    int degrees = OrientationHelper.ROTATION_DEGREES.get(OrientationHelper.this.display.getRotation());
                    if (OrientationHelper.this.currentDegrees != degrees) {
                        OrientationHelper.this.onRotationChanged(degrees);
                    }
                }
            }
        };
    }
}
