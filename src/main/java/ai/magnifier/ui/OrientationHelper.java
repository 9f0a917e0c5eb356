package ai.magnifier.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;

/**
 * Reports display rotation in degrees through onDegreesChanged. It reports once on start, then
 * only when the rotation value changes.
 */
abstract class OrientationHelper {
    private int currentDegrees = 0;
    Display display;
    // display rotation constant to degrees
    static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();
    private final OrientationEventListener orientationListener;

    public abstract void onDegreesChanged(int degrees);

    static {
        ROTATION_DEGREES.put(0, 0);
        ROTATION_DEGREES.put(1, 90);
        ROTATION_DEGREES.put(2, 180);
        ROTATION_DEGREES.put(3, 270);
    }

    public void start(Display display) {
        this.display = display;
        this.orientationListener.enable();
        onRotationChanged(ROTATION_DEGREES.get(display.getRotation()));
    }

    void onRotationChanged(int degrees) {
        this.currentDegrees = degrees;
        onDegreesChanged(degrees);
    }

    public OrientationHelper(Context context) {
        this.orientationListener = new OrientationEventListener(context) {
            private int lastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown orientation (-1) and events before start sets display are ignored.
                // lastRotation starts at -1, so the first valid event always reports.
                if (!(orientation == -1 || OrientationHelper.this.display == null)) {
                    int rotation = OrientationHelper.this.display.getRotation();
                    if (this.lastRotation != rotation) {
                        this.lastRotation = rotation;
                        OrientationHelper.this.onRotationChanged(OrientationHelper.ROTATION_DEGREES.get(rotation));
                    }
                }
            }
        };
    }
}
