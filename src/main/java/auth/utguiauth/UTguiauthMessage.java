package auth.utguiauth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 *  A message of the daemon's protocol: an int type, then its fields,
 *  framed as DataOutputStream writes them.
 */
abstract class UTguiauthMessage {
    // to the daemon
    static final int CONNECT = 1;
    static final int RESPONSE = 2; // then the answer (string)
    static final int DISCONNECT = 3;
    // from the daemon
    static final int PAM_MSG = 4; // then msg_style (int) and the text (string)
    static final int COMPLETED = 5; // then the PAM status (int)

    DataInputStream input;
    BufferedOutputStream output;
    AbstractPamAuthCallback pamAuthCallback;

    abstract void parse() throws PamDone;
    abstract void dispatch() throws PamDone;

    // Writes a message to the daemon and flushes it; text is null for a
    // message without fields.
    static void send(BufferedOutputStream output, int type, String text)
        throws PamDialogError {
        try {
            DataOutputStream out = new DataOutputStream(output);
            out.writeInt(type);
            if (text != null)
                out.writeUTF(text);
            out.flush();
        } catch (IOException e) {
            throw new PamDialogError("Problem writing to daemon: " + e);
        }
    }

    static PamDialogError readError(IOException e) {
        return new PamDialogError("Problem reading from daemon: " + e);
    }
}
