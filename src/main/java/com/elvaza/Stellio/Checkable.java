/*
 * Declares one query, isReady, reporting whether an implementer is ready.
 */
package com.elvaza.Stellio;

public interface Checkable {
	
	boolean isReady();
}
