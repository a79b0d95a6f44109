package it.renletec.log;

/**
 * Interface for objects able to listen on logger messages
 *
 */
public interface LogListener {
    /**
     * Properly formatted log message
     *
     * @param source Object committing the message
     * @param msg Message to be logges
     */
    void logWritten(Object source, String msg);
}
