package com.elvaza.Stellio.Helpers;

import com.elvaza.Stellio.Datas.Audio;

/**
 * Events StreamPlayer reports to its owner. They arrive on BASS sync threads and on the download
 * thread, not on the main thread.
 */
public interface AudioCallback {
    /**
     * The channel reached its end (or the crossfade point before it).
     */
    void onComplete();

    /**
     * A stream could not be opened; the text is shown to the user.
     */
    void onError(String error);

    /**
     * A streamed track was saved in full to the file at path.
     */
    void onTrackDownloaded(String path, Audio audio);
}
