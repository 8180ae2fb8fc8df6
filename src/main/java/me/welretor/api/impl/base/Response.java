/*
 * Carries one decoded server answer, with the value typed per call, for example
 * Response<ActivityFeedItem> for a check-in. Fields that are never set keep their Java defaults:
 * false for success, 0 for the error code and null for the message, value and confirmation.
 */
package me.welretor.api.impl.base;

import me.welretor.api.model.Confirmation;

/**
 * The envelope of every server answer: {Success, ErrorCode, Message, Value, Confirmation}.
 *
 * @param <V> The type of the value property.
 */
public class Response<V> {

    private boolean success;
    private int errorCode;
    private String message;
    /**
     * Typed by V, so one envelope class serves every call; it stays null when nothing sets it.
     */
    private V value;
    private Confirmation confirmation;

    public Response() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(Confirmation confirmation) {
        this.confirmation = confirmation;
    }
}
