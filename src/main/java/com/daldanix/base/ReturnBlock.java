package com.daldanix.base;

/**
 * Result callback of the asynchronous server calls. BeemTemplate calls it on the main thread.
 * Subclasses must handle success; failure does nothing unless overridden.
 */
public abstract class ReturnBlock {

    public abstract void success(Object result);

    public void failure(Error error) {
    }
}
