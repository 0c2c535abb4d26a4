package auth.utguiauth;

// The dialog with the daemon broke.
class PamDialogError extends PamDone {
    PamDialogError(String msg) {
        super(msg);
    }
}
