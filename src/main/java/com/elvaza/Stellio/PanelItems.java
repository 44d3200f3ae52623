/*
 * Four constants naming panel items: Music, Wall, Playlist and Saved.
 */
package com.elvaza.Stellio;

public enum PanelItems{
	Music, Wall , Playlist, Saved;
}
