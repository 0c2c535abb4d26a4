package auth.utguiauth;

import com.sun.ut.utils.SimpleProcess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class PamDaemon {
    private static final String OPTINSTALLDIR = "SUNWut";
    private static final String PIPEDIR =
        "/var/opt/SUNWut/tmp/pipes/";
    private static final String BASEDIR = "/opt";
    private static final String LIBDIR = "/opt/SUNWut/lib";

    private static final String utguiauthServiceName =
        LIBDIR + "/utguiauth";

    private SimpleProcess proc;
    private BufferedInputStream input = null;
    private BufferedOutputStream output = null;
    private String pid; // Unique (within Client environment anyway) id

    private String serviceName;
    private AbstractPamAuthCallback pamAuthCallback;

    private String inpipeName;   // fully qualified in pipe name
    private String outpipeName;

    // Creates a new subprocess which talks to the pam dialog
    // agent daemon.

    PamDaemon(String serviceName, AbstractPamAuthCallback pamAuthCallback) {
        // Becomes true only once daemonSetup has opened both pipes and sent the connect, so a
        // setup failure sends nothing.
        boolean connected = false;

        this.serviceName = serviceName;
        this.pamAuthCallback = pamAuthCallback;


        try {
            daemonSetup();
            connected = true;
            // NB: if connected is true, a final DisconnectMessage is
            // sent to the daemon when the loop ends.
            while (true) {
                // Loop until a message throws PamDone.

                UTguiauthMessage msg = new UTguiauthMessageFactory().createMessage(
                    input, output, pamAuthCallback);
                // Each pass reads one message from the daemon; the loop ends only by PamDone.
                msg.parse();
                msg.dispatch();
            }
        } catch (PamDone pd) {
            // client has completed, or been interrupted

            if (pd instanceof PamDialogError) {
                pamAuthCallback.serverInterrupted();
                if (pamAuthCallback.isDone()) {
                    System.err.println("Read interrupted: " + pd.getMessage());
                }
            } else {
                // call completed gracefully, no DisconnectMessage is sent
                connected = false;
            }

            if (connected) {
                try {
                    DisconnectMessage.send(output);
                } catch (PamDone pd2) {
                    // nothing more can be sent, ignore
                }
            }

            closePipes();

            // complete, raise a complete flag
            pamAuthCallback.shutdownComplete();
            // Every PamDone path reaches shutdownComplete first, which releases a client blocked
            // in shutdown.
            return;
        }
    }

    private void daemonSetup() throws PamDialogError {

        String utguiauthPipeName = null;
        // An unset property yields a pipe name ending in "null".
        pid = System.getProperty("pid");

        // The name is one command argument and part of a file name, so whitespace would split the
        // command and a separator would leave PIPEDIR.
        if (!isValidServiceName(serviceName))
            throw new PamDialogError("Invalid PAM service name: " + serviceName);

        // note the hardcoded service pipename, plus the service name
        // suffix
        utguiauthPipeName = "register." + serviceName + "." + pid;

        // For service "login" and pid "123" this gives
        // "/var/opt/SUNWut/tmp/pipes/register.login.123.in".
        inpipeName = PIPEDIR + utguiauthPipeName + ".in";
        outpipeName = PIPEDIR + utguiauthPipeName + ".out";

        try {
	    String cmd = utguiauthServiceName +
		" -s " + serviceName + " " + utguiauthPipeName;
            proc = new SimpleProcess().exec(cmd);

	    if (!waitForPipes(inpipeName, outpipeName))
		throw new PamDialogError("Timeout waiting for utguiauth pipes");

            // We write to the .in pipe and read from the .out pipe; the daemon uses them the other
            // way round.
            output = new BufferedOutputStream(new FileOutputStream(inpipeName));
            input = new BufferedInputStream(new FileInputStream(outpipeName));

        } catch (Exception e) {
            // The timeout, an interrupt and I/O failures all surface as a PamDialogError; the
            // daemon, if launched, is ended.
            if (proc != null)
                proc.destroy();
            throw new PamDialogError("Problem contacting daemon: " + e);
        }

        // Sent only after both pipes are open.
        ConnectMessage.send(output);
    }

    // Closes whichever pipe streams were opened.
    private void closePipes() {
        try {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        } catch (IOException e) {
            // the daemon has gone, nothing more to release
        }
    }

    // A service name is passed as a single command argument and forms part
    // of a pipe file name in PIPEDIR.
    private static boolean isValidServiceName(String name) {
        if (name == null)
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || c == '/' || c == File.separatorChar)
                return false;
        }
        return true;
    }

    // Returns true if both files eventually exist.  It can take some time
    // for utguiauth to create the pipes so we make several attempts.
    boolean waitForPipes(String in, String out) throws InterruptedException {

	File fin = new File(in);
	File fout = new File(out);

	// Up to five sleeps of 500, 1000, 2000, 4000 and 8000 ms, 15.5 s in all, before the final
	// check.
	int i = 0;
	int sleepms = 500;
	while (!fin.exists() || !fout.exists()) {
	    if (i >= 5) break;
	    Thread.sleep(sleepms);
	    i++;
	    sleepms *= 2;
	}

	return (fin.exists() && fout.exists());
    }

    protected void finalize() {
        // Remove the pipe files; failures to delete are ignored.
        new File(inpipeName).delete();
        new File(outpipeName).delete();
    }
}
