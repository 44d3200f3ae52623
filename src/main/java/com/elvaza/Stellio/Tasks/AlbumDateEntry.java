/*
 * Immutable pair of a MediaStore album id and date_added, looked up by file path.
 */
package com.elvaza.Stellio.Tasks;

class AlbumDateEntry {
    final long albumId;
    final long dateAdded;

    public AlbumDateEntry(long albumId, long dateAdded) {
        this.albumId = albumId;
        this.dateAdded = dateAdded;
    }
}
