/*
 * Names the kinds of track lists the app can show, from local views like albums and folders to
 * Vk-suffixed sources.
 */
package com.elvaza.Stellio.Utils;

public enum ItemsList {
    AllTracks, Album, Artist, PlsFile, Genre, Playlist, Folders,
    MyMusicVk, MyPlaylistsVk, FriendsMusicVk, GroupsMusicVk, PopularVk, SearchVk, SavedVk,
    MyWallVk, MySavedVk,  FriendsWallVk, FriendsPlaylistVk, FriendsSavedVk, GroupsWallVk, GroupsPlaylistsVk, GroupsSavedVk,
    RecomendedVk,
    EntryFolder
}
