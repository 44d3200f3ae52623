/*
 * Callback pair: onResult receives a task's data, onError a message text.
 */
package com.elvaza.Stellio.Tasks;

public interface TaskListener<T> {
    public void onResult(T data);

    public void onError(String text);
}
