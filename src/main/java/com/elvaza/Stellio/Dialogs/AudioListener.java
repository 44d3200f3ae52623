/*
 * Callback that hands an implementer an int index together with an Audio track.
 */
package com.elvaza.Stellio.Dialogs;

import com.elvaza.Stellio.Datas.Audio;

public interface AudioListener {

	public void onAudioChanged(int index, Audio track);

}
