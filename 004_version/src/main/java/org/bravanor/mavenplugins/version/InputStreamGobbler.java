package org.bravanor.mavenplugins.version;

import java.io.IOException;
import java.io.InputStream;

import org.bravanor.mavenplugins.version.exception.CommandLineInterfaceException;

/**
 * Reads a stream into a buffer on its own thread until the stream ends; kill() waits for that.
 */
public class InputStreamGobbler extends Thread {
    private InputStream stream;
    private StringBuffer result;
    private boolean running;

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
        byte[] buffer = new byte[4096];
        this.result = new StringBuffer();
        int length;
        try {
            // Reads to the end of the stream, also when kill() is already waiting.
            while ((length = this.stream.read(buffer)) != -1) {
                // Each chunk is decoded on its own with the platform charset.
                this.result.append(new String(buffer, 0, length));
            }
        } catch (IOException x) {
            throw new CommandLineInterfaceException(
                    "unable to read stream", x);
        }
        this.running = false;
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
