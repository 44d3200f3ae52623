package com.elvaza.Stellio.Tasks;

/**
 * Two callbacks: one takes a result object, the other an error text.
 */
public interface TaskListener {
    public void onResult(Object data);

    public void onError(String text);
}
