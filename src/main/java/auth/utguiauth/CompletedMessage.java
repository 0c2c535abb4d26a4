package auth.utguiauth;

import java.io.IOException;

// The daemon has finished: it sends no more and expects no DisconnectMessage.
class CompletedMessage extends UTguiauthMessage {
    private int pamStatus;

    void parse() throws PamDone {
        try {
            pamStatus = input.readInt();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    void dispatch() throws PamDone {
        pamAuthCallback.completedCallback(pamStatus);
        throw new PamDone("PAM completed with status " + pamStatus);
    }
}
