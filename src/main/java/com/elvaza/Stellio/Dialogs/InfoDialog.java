/*
 * Edits the tags of one audio file passed in the arguments. onViewCreated reads text and integer
 * tags through MainActivity, fills the fields and an info line, and keeps the original title,
 * artist and album. onClick, from the save button or an editor action in the comments field,
 * parses year and track and sets the busy flags. It then runs an AsyncTask that writes the tags to
 * the file and updates MediaStore for changed title, artist or album, plus the alltracks row.
 * onPostExecute clears the flags, passes the position and updated Audio to the listener and
 * dismisses. The shared BackgroundTask.running flag keeps a save from overlapping other background
 * work.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class InfoDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	Audio audio;
	private EditText albumEdit;
	private EditText titleEdit;
	private EditText artistEdit;
    private EditText genreEdit;
	private EditText commentsEdit;
	private EditText trackEdit;
	private EditText yearEdit;
    PullToRefreshAttacher pullToRefresh;
    /**
     * True from the start of a save until onPostExecute; with BackgroundTask.running it makes
     * further save taps show "please wait" instead of starting a second task.
     */
    boolean isSaving;
	/**
	 * List position from the arguments, passed back unchanged to the listener so the caller can
	 * replace that row.
	 */
	int position;
	AudioListener updateListener;
	
	/**
	 * Baselines compared with the edited text to decide which MediaStore columns to change; all
	 * three are empty strings when the tags could not be read.
	 */
	String originalTitle;
	String originalArtist;
	String originalAlbum;
	
	/**
	 * Optional; when no listener is set, a save still writes everything but reports nothing back.
	 */
	public void setUpdateListener(AudioListener updateListener) {
		this.updateListener = updateListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		audio = arguments.getParcelable("tracks");
		position = arguments.getInt("pos");
	}

	public static InfoDialog newInstance(Audio audio, int pos) {
		InfoDialog infoDialog = new InfoDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable("tracks", audio);
		arguments.putInt("pos", pos);
		infoDialog.setArguments(arguments);
		return infoDialog;
	}

    @Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
        int width = Math.round(getResources().getDimension(
                R.dimen.new_playlist_width));
        // The preferred width is used only when it is smaller than the screen width; otherwise the
        // dialog fills the width.
        if (width >= NewPlaylistDialog.getScreenWidth(getActivity())) {
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            windowParams.width = width;
        }
        window.setAttributes(windowParams);
		
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.dialog_info, container, false);
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DialogHeaderTransformer transformer = new DialogHeaderTransformer();

        pullToRefresh = new PullToRefreshAttacher(getActivity(),
                new Options.Builder().headerTransformer(transformer).headerLayout(R.layout.dialog_header).build(),
                (FrameLayout) view.findViewById(R.id.ptr_container));
        // A colour of 0 leaves the progress bar's default colour.
        if (PlaybackFragment.currentColor != 0) {
            transformer.setProgressBarColor(PlaybackFragment.currentColor);
        }

        TextView textFolder = (TextView) view.findViewById(R.id.textFolder);
		view.findViewById(R.id.buttonSave).setOnClickListener(this);
		textFolder.setText(audio.getPath());
        TextView textAudioInfo = (TextView) view.findViewById(R.id.textAudioInfo);
        TextView textName = (TextView) view.findViewById(R.id.textName);
        albumEdit = (EditText) view.findViewById(R.id.editAlbum);
		titleEdit = (EditText) view.findViewById(R.id.editTitle);
		artistEdit = (EditText) view.findViewById(R.id.editArtist);
        genreEdit = (EditText) view.findViewById(R.id.editGenre);
		commentsEdit = (EditText) view.findViewById(R.id.editComments);
		trackEdit = (EditText) view.findViewById(R.id.editTrack);
        yearEdit = (EditText) view.findViewById(R.id.editYear);
		commentsEdit.setOnEditorActionListener(this);
		
		String[] originalTags = MainActivity
				.readLotTags(audio.getPath());
		File file = new File(audio.getPath());
		// Exactly five strings are expected, read as title, artist, album, genre and comments.
		// Blank title, artist or album fall back to the Audio's values. Any other result leaves
		// the fields empty and the originals "", so any non-empty entry later counts as a change.
		if (originalTags != null && originalTags.length == 5) {
			originalTitle = originalTags[0];
			if (originalTitle.trim().length() == 0) {
				originalTitle = audio.getTitle();
			}
			originalArtist = originalTags[1];
			if (originalArtist.trim().length() == 0) {
				originalArtist = audio.getArtist();
			}
			originalAlbum = originalTags[2];
			if (originalAlbum.trim().length() == 0) {
				originalAlbum = audio.getAlbum();
			}
            titleEdit.setText(originalTitle);
			artistEdit.setText(originalArtist);
			albumEdit.setText(originalAlbum);
			genreEdit.setText(originalTags[3]);
			commentsEdit.setText(originalTags[4]);
		} else {
			originalTitle = originalArtist = originalAlbum = "";
		}
		String fileName = file.getName();
		// For "song.mp3" the index is 5 and "MP3" is shown. With no dot the index is 0 and the
		// whole name is shown in upper case. With a trailing dot the index equals the length and
		// nothing is set.
		int index = fileName.lastIndexOf(".") + 1;
		if (index < fileName.length()) {
			String extension = fileName.substring(index,
					fileName.length());
			textName.setText(extension.toUpperCase());
		}
		// track, year, duration, bitrate, sample rate
		int[] integerTags = MainActivity
				.readIntTags(audio.getPath());
		// The file size is shown in whole kilobytes, so 4,194,304 bytes reads 4096kb.
		yearEdit.setText(String.valueOf(integerTags[1]));
		trackEdit.setText(String.valueOf(integerTags[0]));
		textAudioInfo.setText(String.format(
				"%s sec, %s kbps, %sHz , %skb", integerTags[2],
				integerTags[3], integerTags[4],
				file.length() / 1024));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any of these four IME actions saves as if Save were pressed, and returning true consumes
		// the event.
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_NEXT) {
			onClick(v);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Rejects the save while any background task or this dialog's own save is running.
		if (BackgroundTask.running || isSaving) {
            ToastUtils.showToast(R.string.please_wait, getActivity());
			return;
		}

        final int year;
		final int track;
        final String title;
        final String artist;
        final String album;
        final String genre;
        final String comments;
        final String path = audio.getPath();

        try {
            String s = yearEdit.getText().toString();
			// A blank field becomes 0. Text that does not parse, including a number with
			// surrounding spaces such as " 2020", throws, so an error toast is shown and nothing
			// is written.
			year = s.trim().length() == 0 ? 0
					: Integer.parseInt(s);
            s = trackEdit.getText().toString();
			track = s.trim().length() == 0 ? 0
					: Integer.parseInt(s);
        } catch (NumberFormatException e) {
            ToastUtils.showToast(getString(R.string.error) + ": " + e.getMessage(), getActivity());
            return;
        }

        title = titleEdit.getText().toString();
        artist = artistEdit.getText().toString();
        album = albumEdit.getText().toString();
        genre = genreEdit.getText().toString();
        comments = commentsEdit.getText().toString();

        // Both flags are set on the UI thread before the task starts, so a second tap in between
        // is already rejected.
        isSaving = true;
        BackgroundTask.running = true;
        pullToRefresh.setRefreshing(true);

        AsyncTask<Void, Void, Void> saveTrackInfo = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MainActivity.writeTags(path, title, artist, album,
                        genre, comments, year, track);

                // The has* flags decide placeholder values for blank fields, and the *Equal flags
                // decide which MediaStore columns change; an untouched field is never written
                // there.
                boolean hasTitle = title.trim().length() != 0;
                boolean hasArtist = artist.trim().length() != 0;
                boolean hasAlbum = album.trim().length() != 0;
                boolean hasGenre = genre.trim().length() != 0;
                boolean titleEqual = title.equals(originalTitle);
                boolean artistEqual = artist.equals(originalArtist);
                boolean albumEqual = album.equals(originalAlbum);
                ContentValues values = new ContentValues();
                // A blank title becomes the file name without its extension, and a blank artist or
                // album becomes "<unknown>". The Audio object is updated too, so the listener
                // receives the new values.
                if (!titleEqual || !artistEqual || !albumEqual) {
                    if (!titleEqual) {
                        String realTitle = title;
                        if (!hasTitle) {
                            File file = new File(path);
                            realTitle = AudioFileUtils.stripExtension(file.getName());
                        }
                        values.put(MediaStore.Audio.Media.TITLE, realTitle);
                        audio.setTitle(realTitle);
                    }
                    if (!artistEqual) {
                        String realArtist = artist;
                        if (!hasArtist) {
                            realArtist = "<unknown>";
                        }
                        values.put(MediaStore.Audio.Media.ARTIST, realArtist);
                        audio.setArtist(realArtist);
                    }
                    if (!albumEqual) {
                        String realAlbum = album;
                        if (!hasAlbum) {
                            realAlbum = "<unknown>";
                        }
                        values.put(MediaStore.Audio.Media.ALBUM, realAlbum);
                        audio.setAlbum(realAlbum);
                    }
                    // If the dialog has been detached meanwhile, the MediaStore update is skipped,
                    // but the file tags and the alltracks row are still written.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.getContentResolver().update(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                                MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
                    }
                }
                // the app's own table keeps the genre in its composer column
                String realGenre = genre;
                // A blank genre is stored as "<unknown>", matching the artist and album
                // placeholders.
                if (!hasGenre) {
                    realGenre = "<unknown>";
                }
                // The same values, with any changed title, artist and album, are reused so the
                // alltracks row gets those changes plus the genre; this update runs on every save.
                values.put("composer", realGenre);
                PlaylistDatabase.getInstance().database.update(
                        "alltracks", values, "_data = ?",
                        new String[]{path});
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                isSaving = false;
                BackgroundTask.running = false;
                // The flags are cleared before this check, so a detached dialog does not keep
                // blocking later saves; only the UI steps are skipped.
                if (!isAdded() || (getActivity() == null)) {
                    return;
                }
                pullToRefresh.setRefreshing(false);
                if (updateListener != null) {
                    updateListener.onAudioChanged(position, audio);
                }
                dismissAllowingStateLoss();
            }
        };
        // The thread pool executor runs the save in parallel instead of queuing it behind other
        // AsyncTasks on the serial executor.
        saveTrackInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
