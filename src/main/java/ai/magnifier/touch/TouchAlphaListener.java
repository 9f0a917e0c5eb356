/*
 * Dims a touched view to 70% opacity on press and restores full opacity on release or cancel. It
 * never consumes the event.
 */
package ai.magnifier.touch;

import android.view.MotionEvent;
import android.view.View;

public final class TouchAlphaListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Integer action = motionEvent != null ? Integer.valueOf(motionEvent.getAction()) : null;
        // Returning false leaves the event to the view's other handlers.
        if (action == null || action.intValue() != MotionEvent.ACTION_DOWN) {
            // A null event, or any other action such as a move, leaves the alpha as it is.
            if (action != null && (action.intValue() == MotionEvent.ACTION_UP || action.intValue() == MotionEvent.ACTION_CANCEL) && view != null) {
                view.setAlpha(1.0f);
            }
        } else if (view != null) {
            view.setAlpha(0.7f);
        }
        return false;
    }
}
