/*
 * Drives PamDialog.run end to end with Script, a callback that answers prompts from a fixed list
 * and records each message and completed status. The run tests cover a clean login, a failed
 * attempt, a restart and a shutdown from another thread. The last two tests check bad service
 * names and hand-built daemon byte streams fed through the factory.
 */
package auth.utguiauth;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Runs against stubs/install's daemon, service and user. shutdown() sets the static abort flag
// for good, so its test must sort last by name.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PamDialogTest {
    /**
     * Entries of seen are msgStyle, a space and the text; styles 2 and 1 are the echo-on and
     * echo-off prompts that PamMessage answers.
     */
    static final String LOGIN = "2 login:", PASSWORD = "1 Password: ";

    // Answers each prompt with the next answer; "RESTART" restarts instead.
    static class Script extends AbstractPamAuthCallback {
        final LinkedList<String> answers;
        /**
         * Synchronized lists, because in the shutdown test the server thread adds to seen while
         * the test thread polls it.
         */
        final List<String> seen = new Vector<>();
        final List<Integer> statuses = new Vector<>();

        Script(String... answers) {
            this.answers = new LinkedList<>(Arrays.asList(answers));
        }

        protected void pamMsgCallbackNotify(String msg, int msgStyle) {
            seen.add(msgStyle + " " + msg);
            // Only styles up to 2 take an answer, matching PamMessage's prompt styles; once the
            // list is used up, poll gives null and no response is put.
            String answer = msgStyle > 2 ? null : answers.poll();
            if ("RESTART".equals(answer))
                restart();
            else if (answer != null)
                putPamResponse(answer);
        }

        protected void completedCallbackNotify(int pamStatus) {
            statuses.add(pamStatus);
        }
    }

    @Test
    public void dialog() {
        Script s = new Script("pamtest", "secret");
        assertTrue(PamDialog.run("utguiauth", s));
        assertEquals(Arrays.asList(LOGIN, PASSWORD), s.seen);
        assertEquals(Arrays.asList(0), s.statuses);
    }

    @Test
    public void failedAttempt() {
        // The wrong password completes with status 9, and because the callback is not done, run
        // starts a new daemon that asks again and completes with 0.
        Script s = new Script("pamtest", "wrong", "pamtest", "secret");
        assertTrue(PamDialog.run("utguiauth", s));
        assertEquals(Arrays.asList(9, 0), s.statuses);
    }

    @Test
    public void restart() {
        // RESTART stands in for the password answer, so a new daemon asks both prompts again and
        // only that second attempt completes.
        Script s = new Script("pamtest", "RESTART", "pamtest", "secret");
        assertTrue(PamDialog.run("utguiauth", s));
        assertEquals(Arrays.asList(LOGIN, PASSWORD, LOGIN, PASSWORD), s.seen);
        assertEquals(Arrays.asList(0), s.statuses);
    }

    @Test(timeout = 20000)
    public void shutdown() throws Exception {
        Script s = new Script();
        // An array lets the lambda record run's result for the test thread.
        boolean[] ok = { true };
        Thread server = new Thread(() -> ok[0] = PamDialog.run("utguiauth", s));
        server.start();
        // Waits for the login prompt, which Script cannot answer, so shutdown hits a dialog in
        // progress.
        while (s.seen.isEmpty())
            Thread.sleep(50);
        s.shutdown();
        server.join();
        assertFalse(ok[0]);
        assertEquals(Arrays.asList(LOGIN), s.seen);
        assertTrue(s.statuses.isEmpty());
    }

    // A launched daemon would cost at least waitForPipes' first 500 ms.
    @Test(timeout = 400)
    public void errorsBadServiceName() {
        // A space and a path separator must both fail within the 400 ms timeout, so neither may
        // launch a daemon.
        assertFalse(PamDialog.run("util guiauth", new Script()));
        assertFalse(PamDialog.run("../utguiauth", new Script()));
    }

    // The end of the pipe, a cut message and an unknown type break the dialog; a message that
    // is no prompt is not answered.
    @Test(timeout = 5000)
    public void messagesFromDaemon() throws Exception {
        // Empty input fails reading the type; type 4 with style 1 but no string fails in parse;
        // type 9 is unknown to the factory.
        for (byte[] bytes : new byte[][] { {}, { 0, 0, 0, 4, 0, 0, 0, 1 }, { 0, 0, 0, 9 } }) {
            try {
                read(bytes, new Script()).parse();
                fail();
            } catch (PamDialogError expected) {
            }
        }
        Script s = new Script();
        // Type 4, style 4, then a UTF string of length 2, "hi"; style 4 is no prompt, so dispatch
        // returns without a response.
        UTguiauthMessage info = read(new byte[] { 0, 0, 0, 4, 0, 0, 0, 4, 0, 2, 'h', 'i' }, s);
        info.parse();
        info.dispatch();
        assertEquals(Arrays.asList("4 hi"), s.seen);
    }

    /**
     * Output is null, which holds because no message here reaches a send.
     */
    static UTguiauthMessage read(byte[] bytes, Script s) throws PamDone {
        return new UTguiauthMessageFactory().createMessage(
            new BufferedInputStream(new ByteArrayInputStream(bytes)), null, s);
    }
}
