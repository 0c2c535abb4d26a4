package auth.utguiauth;

public class PamDialog {

    /*
     *  Runs the PAM dialog on the calling thread, which becomes the server
     *  thread: a new daemon for each attempt, until the callback is done.
     *  Returns false after a shutdown or when a daemon could not be reached.
     */
    public static boolean run(String serviceName,
                              AbstractPamAuthCallback callback) {
        do {
            callback.started();
            new PamDaemon(serviceName, callback);
        } while (!callback.isDone());
        return !callback.wasInterrupted();
    }
}
