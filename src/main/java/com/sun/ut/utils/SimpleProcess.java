package com.sun.ut.utils;

import java.io.IOException;

public class SimpleProcess {
    private Process process;

    // Starts the command line, split on whitespace, as a child process that shares our
    // standard streams.
    public SimpleProcess exec(String cmd) throws IOException {
        process = new ProcessBuilder(cmd.split("\\s+")).inheritIO().start();
        return this;
    }

    // Ends the child process.
    public void destroy() {
        process.destroy();
    }
}
