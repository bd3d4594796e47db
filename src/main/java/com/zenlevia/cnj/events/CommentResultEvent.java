/*
 * Immutable value object holding a success flag, a message and an integer code, all fixed in the
 * constructor and readable only through getters.
 */
package com.zenlevia.cnj.events;

public class CommentResultEvent {

    private final boolean success;
    private final String message;
    private final int code;

    public CommentResultEvent(boolean success, String message, int code) {
        this.success = success;
        this.message = message;
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
