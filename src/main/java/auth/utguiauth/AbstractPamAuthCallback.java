package auth.utguiauth;

/**
 *  MT issues are not trivial. A new daemon is launched for each
 *  call to the PAM dialog - this code managed the communication
 *  between the callback thread in the client, and the server thread
 *  that sits waiting for messages from the daemon.
 *
 *  The synchronized methods co-ordinate the two threads, either
 *  end of which can get interrupted.
 */

abstract public class AbstractPamAuthCallback {

    private static final String SCCS_ID = "@(#)AbstractPamAuthCallback.java" +
        "	1.3	12/08/02 Oracle";

    /**
     * Static, so a shutdown on any instance is seen by getPamResponse and isDone of every
     * instance.
     */
    private static volatile boolean beginAbort = false;
    private static int PAM_SUCCESS = 0;

    private String response = null;
    private boolean aborted = false;
    private volatile boolean interrupted = false;
    private volatile boolean done = false;
    private boolean restart = false;

    abstract protected void pamMsgCallbackNotify(String msg, int msgStyle);
    abstract protected void completedCallbackNotify(int pamStatus);

    /*
     *  Public methods designed to be called by Client thread
     *  context, notifying the Server thread
     */

    public final synchronized void putPamResponse(String response) {
        this.response = response;
        notify();
    }

    public final synchronized void restart() {
        restart = true;
        notify();
    }

    /* shutdown waits until the service thread reports completion */

    public final synchronized void shutdown() {
        beginAbort = true;
        notify();

        // Blocks until the server thread calls shutdownComplete; interrupts are swallowed and the
        // wait resumes, so this returns only once aborted is set.
        while (!aborted) {
            try {
                wait();
            } catch (InterruptedException intEx) {
            }
        }
        return;
    }

    /* Callback from Server thread into protected overloaded method */
    final void pamMsgCallback(String msg, int msgStyle) {
        pamMsgCallbackNotify(msg, msgStyle);
    }

    /* Callback from Server thread into protected overloaded method */
    final void completedCallback(int pamStatus) {
        if (pamStatus == 7) {
            // status 7 is reported to the client as status 9
            pamStatus = 9;
        }
        completedCallbackNotify(pamStatus);
        // Set after the client is notified; only a status of 0 marks the dialog done.
        done = (pamStatus == PAM_SUCCESS);
    }

    /* Methods called by Server thread */
    final synchronized String getPamResponse() throws InterruptedException {
        // The loop rechecks after each wakeup, so a spurious notify waits again, and a pending
        // response is returned even when abort or restart is also set.
        do {
            if (response == null && !beginAbort && !restart)
                wait();

            if (response != null) {
                String resp = response;
                response = null; // empty out response field for next time
                return resp;
            }
        } while (!beginAbort && !restart);

        // Reached only when abort or restart was requested with no response pending.
        throw new InterruptedException("PAM" +
                                       (beginAbort ?   " abort" :
                                        restart ?   " restart" :
                                          " <error: unknown interrupt>") +
                                       " by client");
    }

    final synchronized void started() {
        // Cleared so the next getPamResponse waits instead of throwing at once.
        restart = false;
        interrupted = false; // new service, forget old interruptions
    }

    final synchronized void shutdownComplete() {
        aborted = true;
        notify();
    }

    /*
     * The serverInterrupted() method should be called by the server thread
     * to indicate that it is no longer able to update or query a client.
     */
    final synchronized void serverInterrupted() {
        interrupted = true;
    }


    /* Methods called by Client thread */
    final boolean wasInterrupted() {
        return interrupted;
    }

    final boolean isDone() {
        // Any of abort, server interruption or success ends the dialog.
        return (beginAbort || interrupted || done);
    }
}
