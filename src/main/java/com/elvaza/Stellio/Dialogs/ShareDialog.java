/*
 * Offers three ways to share one Audio, passed in the arguments: the audio file, a text line, or
 * the cover image. newInstance stores the Audio and the isGroup flag, which onCreate reads back;
 * onCreateView wires the three rows to onClick, which builds an ACTION_SEND intent for the chosen
 * row. Each branch dismisses the dialog only after an activity starts and shows a toast on
 * failure, leaving the dialog open. onResume sets the window width to a fixed dimension, or to
 * full width when that dimension does not fit the screen.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;

public class ShareDialog extends DialogFragment implements View.OnClickListener{
    private Audio audio;
    /**
     * Chooses the gid or id parameter of the link added to the text share for isVk tracks.
     */
    private boolean isGroup;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audio = getArguments().getParcelable("tracks");
        isGroup = getArguments().getBoolean("isGroup");
    }

    public static ShareDialog newInstance(Audio audio, boolean isGroup) {
        ShareDialog frag = new ShareDialog();
        Bundle args = new Bundle();
        args.putParcelable("tracks", audio);
        args.putBoolean("isGroup", isGroup);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearAudio:
                String fileName;
                // For isVk tracks the file must be in the database cache under artist and title; a
                // missing path or file aborts with a toast. Other tracks share audio.getPath().
                if(audio.isVk()) {
                    fileName = MusicDatabase.getInstance().getCachedTrackPath(audio.getArtist(), audio.getTitle());
                    if(fileName == null || !new File(fileName).exists()) {
                        ToastUtils.showToast(getString(R.string.error) + ": You can send the only cached audios", getActivity());
                        return;
                    }
                } else fileName = audio.getPath();
                Intent intentS = new Intent(Intent.ACTION_SEND);
                intentS.setType("audio/*");
                // The file URI is built from the path as a File.
                intentS.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
                try {
                    // dismissAllowingStateLoss() runs only after the chooser starts. If no activity is found, the dialog
                    // stays open and a toast shows the error.
                    startActivity(Intent.createChooser(intentS, getString(R.string.share)));
                    dismissAllowingStateLoss();
                } catch (android.content.ActivityNotFoundException ex) {
                    ToastUtils.showToast(getString(R.string.error) + ": " + ex.getMessage(), getActivity());
                }
                break;
            case R.id.linearText:
                Intent text = new Intent(Intent.ACTION_SEND);
                text.setType("text/plain");
                // When no app handles plain text, only an error toast is shown and the dialog
                // stays open.
                if(!IntentUtils.isIntentAvailable(getActivity(), text)) {
                    ToastUtils.showToast(R.string.error, getActivity());
                } else if(audio.isVk()) {
                    // isVk tracks get a second line with a link built from owner id and track id.
                    String url;
                    if(isGroup) url = String.format("https://vk.com/audio.php?gid=%s&audio_id=%s", audio.getOwnerId(), audio.getId());
                    else url = String.format("https://vk.com/audio.php?id=%s&audio_id=%s", audio.getOwnerId(), audio.getId());
                    text.putExtra(Intent.EXTRA_TEXT, audio.getArtist() + " - " + audio.getTitle() + " #Stellio  " +"\n" + url);
                } else {
                    text.putExtra(Intent.EXTRA_TEXT, audio.getArtist() + " - " + audio.getTitle() + " #Stellio");
                }
                try {
                    startActivity(text);
                    dismissAllowingStateLoss();
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showToast(getString(R.string.error) + ": " + ex.getMessage(), getActivity());
                }
                break;
            case R.id.linearImage:
                // The cover is loaded synchronously only to confirm one exists; the bitmap is
                // recycled at once and the path itself is shared.
                String art = AlbumArtTask.getArtPath(audio);
                Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(art);
                if(bitmap == null ) {
                    ToastUtils.showToast(getString(R.string.error) + ": Track have no cover", getActivity());
                    return;
                }
                bitmap.recycle();
                Intent intentP = new Intent(Intent.ACTION_SEND);
                // A path ending in "png" gives image/png; any other gives image/jpg.
                if (art.endsWith("png")) intentP.setType("image/png");
                else intentP.setType("image/jpg");
                // Unlike the audio branch, the art path is parsed as a URI string, not wrapped as
                // a File.
                intentP.putExtra(Intent.EXTRA_STREAM, Uri.parse(art));
                try {
                    startActivity(Intent.createChooser(intentP, getString(R.string.share)));
                    dismissAllowingStateLoss();
                } catch (android.content.ActivityNotFoundException ex) {
                    ToastUtils.showToast(getString(R.string.error) + ": " + ex.getMessage(), getActivity());
                }
                break;
        }
    }

    /**
     * Display width in pixels, taken from the default display's size.
     */
    public static int getScreenWidth(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // E.g. a 400 px dimension on a 360 px screen gives MATCH_PARENT; on a 720 px screen the
        // width is 400.
        int width = Math.round(getResources().getDimension(R.dimen.new_playlist_width));
        if(width >= getScreenWidth(getActivity())) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = width;
        }
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before inflating, as window features must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_share, container, false);
        v.findViewById(R.id.linearAudio).setOnClickListener(this);
        v.findViewById(R.id.linearText).setOnClickListener(this);
        v.findViewById(R.id.linearImage).setOnClickListener(this);
        return v;
    }
}
