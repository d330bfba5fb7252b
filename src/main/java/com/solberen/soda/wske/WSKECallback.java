package com.solberen.soda.wske;

/**
 * The answer to one WSKE call, run on the main looper.
 */
public interface WSKECallback<T> {

    public void onSuccess(T result);

    /**
     * @param description the server's description of the error, or the failure's message
     * @param t           never null
     * @param errorCode   the server's error code, or {@link WSKE#NO_SERVER_ERROR_CODE}
     */
    public void onError(String description, Throwable t, int errorCode);
}
