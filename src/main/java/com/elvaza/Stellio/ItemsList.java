package com.elvaza.Stellio;

//constants for indicating type of displaying list from common storage
public enum ItemsList {
    /**
     * Constants are compared by identity, so reordering only matters where ordinal() is used.
     */
    AllTracks, Album, Artist, Genre, Playlist, Folders, ActionView,
    MyMusicVk,MyPlaylistsVk, FriendsMusicVk, GroupsMusicVk, PopularVk, SearchVk, SavedVk,
    MyWallVk,MySavedVk, FriendsWallVk, FriendsPlaylistVk, FriendsSavedVk, GroupsWallVk,
    GroupsPlaylistsVk, GroupsSavedVk, RecomendedVk, EntryFolder
}
