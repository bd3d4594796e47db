/*
 * Immutable carrier of a single edited flag, fixed when constructed.
 */
package com.zenlevia.cnj.events;

public class EditPostEvent {

    private final boolean edited;

    public EditPostEvent(boolean edited) {
        this.edited = edited;
    }

    public boolean isEdited() {
        return edited;
    }
}
