/*
 * Immutable carrier of a single uploaded flag, fixed when constructed and only readable
 * afterwards.
 */
package com.zenlevia.cnj.events;

public class UploadPostEvent {

    private final boolean uploaded;

    public UploadPostEvent(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUploaded() {
        return uploaded;
    }
}
