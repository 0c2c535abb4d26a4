import auth.utguiauth.AbstractPamAuthCallback;
import auth.utguiauth.PamDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 *  Logs in through the PAM service named by the argument, answering each
 *  prompt with the next line of standard input; the end of input shuts the
 *  dialog down.
 */
public class Login extends AbstractPamAuthCallback {
    private final BufferedReader stdin =
        new BufferedReader(new InputStreamReader(System.in));

    protected void pamMsgCallbackNotify(String msg, int msgStyle) {
        System.out.println("[" + msgStyle + "] " + msg);
        if (msgStyle > 2)
            return; // not a prompt
        String line = null;
        try {
            line = stdin.readLine();
        } catch (IOException e) {
        }
        if (line == null)
            new Thread(this::shutdown).start(); // shutdown waits for this thread
        else
            putPamResponse(line);
    }

    protected void completedCallbackNotify(int pamStatus) {
        System.out.println("completed: " + pamStatus);
    }

    public static void main(String[] args) {
        System.exit(PamDialog.run(args[0], new Login()) ? 0 : 1);
    }
}
