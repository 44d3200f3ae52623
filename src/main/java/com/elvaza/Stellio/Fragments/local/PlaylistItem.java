/*
 * Plain holder for one playlist row: name, parent and type.
 */
package com.elvaza.Stellio.Fragments.local;

class PlaylistItem {
	String name;
	String parent;
	int type;
}
