/*
 * Cached folder row data: cover image path, or null, and track count.
 */
package com.elvaza.Stellio.Fragments.local;

public class FolderInfo {
	public String coverPath;
	public int trackCount;
}
