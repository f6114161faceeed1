/*
 * Checked exception that a sub-command's execute can throw, carrying a message and its cause.
 */
package com.pelbevia.client.tools.command;

public class SubCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public SubCommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
