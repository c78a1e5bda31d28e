package org.bravanor.mavenplugins.version;

/**
 * Result of one command line call: the exit status, and the standard output followed by the error
 * output as one message.
 */
public class Message {
    private int status;
    private String message;

    public Message(int status, String output, String error) {
        this.status = status;
        this.message = output + error;
    }

    public int getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }
}
