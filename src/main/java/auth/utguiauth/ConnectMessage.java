/*
 * Sends the fieldless CONNECT type to the daemon and flushes it.
 */
package auth.utguiauth;

import java.io.BufferedOutputStream;

class ConnectMessage {
    static void send(BufferedOutputStream output) throws PamDialogError {
        UTguiauthMessage.send(output, UTguiauthMessage.CONNECT, null);
    }
}
