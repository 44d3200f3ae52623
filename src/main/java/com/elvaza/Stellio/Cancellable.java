/*
 * Declares one query, isCancelled, reporting whether work was stopped.
 */
package com.elvaza.Stellio;

public interface Cancellable {

	boolean isCancelled();
}
