/*
 * Reads one int type from the daemon and turns it into an unparsed PamMessage or CompletedMessage,
 * handing it the streams and callback it needs. Any other type, or a failed read, ends the dialog
 * with PamDialogError.
 */
package auth.utguiauth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

class UTguiauthMessageFactory {

    // Reads the next message type from the daemon and returns the message
    // for it, its fields not yet parsed.
    UTguiauthMessage createMessage(BufferedInputStream input,
                                   BufferedOutputStream output,
                                   AbstractPamAuthCallback pamAuthCallback)
        throws PamDone {
        DataInputStream in = new DataInputStream(input);
        int type;
        try {
            type = in.readInt();
        } catch (IOException e) {
            throw UTguiauthMessage.readError(e);
        }

        UTguiauthMessage msg;
        if (type == UTguiauthMessage.PAM_MSG)
            msg = new PamMessage();
        else if (type == UTguiauthMessage.COMPLETED)
            msg = new CompletedMessage();
        else
            throw new PamDialogError("Unknown message type from daemon: " + type);

        // parse reads from these and a prompting PamMessage answers over them, so all three are
        // set before the message is returned.
        msg.input = in;
        msg.output = output;
        msg.pamAuthCallback = pamAuthCallback;
        return msg;
    }
}
