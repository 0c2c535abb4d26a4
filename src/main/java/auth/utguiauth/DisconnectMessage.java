/*
 * Sends the fieldless DISCONNECT type to the daemon and flushes it.
 */
package auth.utguiauth;

import java.io.BufferedOutputStream;

class DisconnectMessage {
    static void send(BufferedOutputStream output) throws PamDialogError {
        UTguiauthMessage.send(output, UTguiauthMessage.DISCONNECT, null);
    }
}
