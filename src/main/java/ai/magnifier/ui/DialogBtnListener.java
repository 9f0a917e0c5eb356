/*
 * Callbacks ConfirmDialog invokes, before dismissing, for its cancel and confirm buttons.
 */
package ai.magnifier.ui;

public interface DialogBtnListener {
    void onCancel();

    void onConfirm();
}
