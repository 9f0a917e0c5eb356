package ai.magnifier.touch;

import android.view.MotionEvent;
import android.view.View;

public final class TouchAlphaListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Integer action = motionEvent != null ? Integer.valueOf(motionEvent.getAction()) : null;
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Returning false leaves
        // the event to the view's other handlers.
        if (action == null || action.intValue() != 0) {
            if (action != null && (action.intValue() == 1 || action.intValue() == 3) && view != null) {
                view.setAlpha(1.0f);
            }
        } else if (view != null) {
            view.setAlpha(0.7f);
        }
        return false;
    }
}
