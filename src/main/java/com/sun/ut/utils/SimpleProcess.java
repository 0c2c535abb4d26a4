package com.sun.ut.utils;

import java.io.IOException;

public class SimpleProcess {

    // Starts the command line, split on whitespace, as a child process that shares our
    // standard streams.
    public SimpleProcess exec(String cmd) throws IOException {
        new ProcessBuilder(cmd.split("\\s+")).inheritIO().start();
        return this;
    }
}
