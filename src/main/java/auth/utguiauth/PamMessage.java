package auth.utguiauth;

import java.io.IOException;

// A PAM message for the client; a prompt is answered with a RESPONSE.
class PamMessage extends UTguiauthMessage {
    private static final int PAM_PROMPT_ECHO_OFF = 1;
    private static final int PAM_PROMPT_ECHO_ON = 2;

    private int msgStyle;
    private String msg;

    void parse() throws PamDone {
        try {
            msgStyle = input.readInt();
            msg = input.readUTF();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    void dispatch() throws PamDone {
        pamAuthCallback.pamMsgCallback(msg, msgStyle);
        if (msgStyle != PAM_PROMPT_ECHO_OFF && msgStyle != PAM_PROMPT_ECHO_ON)
            return;

        String response;
        try {
            response = pamAuthCallback.getPamResponse();
        } catch (InterruptedException e) {
            // shutdown: PamDaemon disconnects; restart: disconnect here and
            // end quietly, so that a new daemon starts the dialog over
            if (pamAuthCallback.isDone())
                throw new PamDialogError(e.getMessage());
            DisconnectMessage.send(output);
            throw new PamDone(e.getMessage());
        }
        send(output, RESPONSE, response);
    }
}
