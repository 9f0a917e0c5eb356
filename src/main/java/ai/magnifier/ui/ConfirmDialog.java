/*
 * Shows a confirm/cancel dialog with a caller-supplied title, button labels and button colors,
 * built from a layout when the dialog is created. Each button click first calls the matching
 * DialogBtnListener method and then dismisses the dialog. setListener must therefore be called
 * before the user can click, or getListener throws. The window width is set to 90 percent of the
 * screen width.
 */
package ai.magnifier.ui;

import kotlin.jvm.internal.Intrinsics;

import ai.magnifier.app.R;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public final class ConfirmDialog extends Dialog {
    private final int cancelColor;
    private final String cancelText;
    private final String confirmText;
    private final int confirmColor;
    public DialogBtnListener listener;
    private final String titleText;

    /**
     * confirmColor and cancelColor are color resource ids, not color values; initViews resolves
     * them through ContextCompat.getColor.
     */
    public ConfirmDialog(Context context, String titleText, String confirmBtnText, String cancelBtnText, int confirmColor, int cancelColor) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(titleText, "titleText");
        Intrinsics.checkParameterIsNotNull(confirmBtnText, "confirmBtnText");
        Intrinsics.checkParameterIsNotNull(cancelBtnText, "cancelBtnText");
        this.titleText = titleText;
        this.confirmText = confirmBtnText;
        this.cancelText = cancelBtnText;
        this.confirmColor = confirmColor;
        this.cancelColor = cancelColor;
    }

    /**
     * Fills the views from the constructor's fields. The title and both buttons are cast to
     * TextView, so the layout must use TextView or a subclass for those ids.
     */
    private final void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog, null);
        setContentView(view);
        View titleView = view.findViewById(R.id.title);
        View confirmView = view.findViewById(R.id.confirm_btn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.cancel_btn);
        Intrinsics.checkExpressionValueIsNotNull(titleView, "title");
        TextView title = (TextView) titleView;
        title.setText(this.titleText);
        Intrinsics.checkExpressionValueIsNotNull(confirmView, "confirmBtn");
        TextView confirmBtn = (TextView) confirmView;
        confirmBtn.setText(this.confirmText);
        Intrinsics.checkExpressionValueIsNotNull(cancelBtn, "cancelBtn");
        cancelBtn.setText(this.cancelText);
        confirmBtn.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), this.confirmColor));
        cancelBtn.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), this.cancelColor));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                ConfirmDialog.this.getListener().onConfirm();
                ConfirmDialog.this.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                ConfirmDialog.this.getListener().onCancel();
                ConfirmDialog.this.dismiss();
            }
        });
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            Context context = getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
            int screenWidth = resources.getDisplayMetrics().widthPixels;
            // Width is 90 percent of the screen width in pixels, truncated: 1080 px gives 972.
            attributes.width = (int) (screenWidth * 0.9d);
            window.setAttributes(attributes);
        }
    }

    /**
     * Throws UninitializedPropertyAccessException when no listener was set; this is how a click
     * fails if setListener was never called.
     */
    public final DialogBtnListener getListener() {
        DialogBtnListener dialogBtnListener = this.listener;
        if (dialogBtnListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialogBtnListener");
        }
        return dialogBtnListener;
    }

    public final void setListener(DialogBtnListener dialogBtnListener) {
        Intrinsics.checkParameterIsNotNull(dialogBtnListener, "<set-?>");
        this.listener = dialogBtnListener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
    }
}
