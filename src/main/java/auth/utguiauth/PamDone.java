package auth.utguiauth;

// Ends the message loop: this daemon's part of the dialog is over.
class PamDone extends Exception {
    PamDone(String msg) {
        super(msg);
    }
}
