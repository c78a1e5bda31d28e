package org.bravanor.mavenplugins.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.bravanor.mavenplugins.version.exception.CommandLineInterfaceException;

/**
 * Reads a stream into a buffer on its own thread until the stream ends; kill() waits for that.
 */
public class InputStreamGobbler extends Thread {
    private InputStream stream;
    private StringBuffer result;
    private volatile boolean running;

    public InputStreamGobbler(InputStream inputStream) {
        this.stream = inputStream;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        super.start();
    }

    public void run() {
        char[] buffer = new char[4096];
        this.result = new StringBuffer();
        int length;
        try {
            // Reads to the end of the stream, also when kill() is already waiting.
            Reader reader = new InputStreamReader(this.stream);
            while ((length = reader.read(buffer)) != -1) {
                // The reader decodes with the platform charset, also across chunks.
                this.result.append(buffer, 0, length);
            }
        } catch (IOException x) {
            throw new CommandLineInterfaceException(
                    "unable to read stream", x);
        } finally {
            this.running = false;
        }
    }

    /**
     * Blocks the caller, polling every 250 ms, until run() has left its loop.
     */
    public void kill() throws InterruptedException {
        while (running) {
            sleep(250);
        }
    }

    public boolean isRunning() {
        return this.running;
    }
  
    public String getResult() {
        return this.result.toString();
    }
}
