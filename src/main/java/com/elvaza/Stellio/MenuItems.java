/*
 * Identifiers for the entries of the navigation menu.
 */
package com.elvaza.Stellio;

public enum MenuItems {
    Current, AllMusic, Albums, Artists, Genres, Playlists, Folders, CurrentVk,
    MyMusicVk,FriendsVk, GroupsVk, PopularVk, ReccomendedVk,
    SearchVk,SavedVk
}
