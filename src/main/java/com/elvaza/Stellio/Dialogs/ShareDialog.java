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

/**
 * Shares one Audio as a file, as text or as its cover image. isGroup chooses which URL form the
 * text uses.
 */
public class ShareDialog extends DialogFragment implements View.OnClickListener{
    private Audio audio;
    private boolean isGroup;
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // These keys match the ones written in newInstance.
        audio = j().getParcelable("tracks");
        isGroup = j().getBoolean("isGroup");
    }

    public static ShareDialog newInstance(Audio audio, boolean isGroup) {
        ShareDialog frag = new ShareDialog();
        Bundle args = new Bundle();
        args.putParcelable("tracks", audio);
        args.putBoolean("isGroup", isGroup);
        frag.g(args);
        return frag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearAudio:
                String fileName;
                // A VK track can be sent as a file only if a cached copy exists on disk. A local
                // track uses its own path.
                if(audio.isVk()) {
                    fileName = MusicDatabase.getInstance().getCachedTrackPath(audio.getArtist(), audio.getTitle());
                    if(fileName == null || !new File(fileName).exists()) {
                        ToastUtils.showToast(b(R.string.error) + ": You can send the only cached audios", k());
                        return;
                    }
                } else fileName = audio.getPath();
                Intent intentS = new Intent(Intent.ACTION_SEND);
                intentS.setType("audio/*");
                // The file URI is built directly from the raw path string.
                intentS.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
                try {
                    // b() runs only after the chooser starts. If no activity is found, the dialog
                    // stays open and a toast shows the error.
                    a(Intent.createChooser(intentS, b(R.string.share)));
                    b();
                } catch (android.content.ActivityNotFoundException ex) {
                    ToastUtils.showToast(b(R.string.error) + ": " + ex.getMessage(), k());
                }
                break;
            case R.id.linearText:
                Intent text = new Intent(Intent.ACTION_SEND);
                text.setType("text/plain");
                // A toast is shown when no app can handle plain-text sharing.
                if(!IntentUtils.isIntentAvailable(k(), text)) {
                    ToastUtils.showToast(R.string.error, k());
                } else if(audio.isVk()) {
                    String url;
                    // Group tracks use the gid parameter, and all other tracks use id.
                    if(isGroup) url = String.format("https://vk.com/audio.php?gid=%s&audio_id=%s", audio.getOwnerId(), audio.getAudioId());
                    else url = String.format("https://vk.com/audio.php?id=%s&audio_id=%s", audio.getOwnerId(), audio.getAudioId());
                    text.putExtra(Intent.EXTRA_TEXT, audio.getArtist() + " - " + audio.getTitle() + " #Stellio  " +"\n" + url);
                } else {
                    text.putExtra(Intent.EXTRA_TEXT, audio.getArtist() + " - " + audio.getTitle() + " #Stellio");
                }
                try {
                    a(text);
                    b();
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.showToast(b(R.string.error) + ": " + ex.getMessage(), k());
                }
                break;
            case R.id.linearImage:
                String art = AlbumArtTask.getArtPath(audio);
                // The lookup only confirms that a cover exists; only the path art goes into the
                // intent.
                Bitmap bitmap = com.nostra13.universalimageloader.core.f.a().a(art);
                if(bitmap == null ) {
                    ToastUtils.showToast(b(R.string.error) + ": Track have no cover", k());
                    return;
                }
                bitmap.recycle();
                Intent intentP = new Intent(Intent.ACTION_SEND);
                // Any path not ending in "png" is sent as image/jpg.
                if (art.endsWith("png")) intentP.setType("image/png");
                else intentP.setType("image/jpg");
                intentP.putExtra(Intent.EXTRA_STREAM, Uri.parse(art));
                try {
                    a(Intent.createChooser(intentP, b(R.string.share)));
                    b();
                } catch (android.content.ActivityNotFoundException ex) {
                    ToastUtils.showToast(b(R.string.error) + ": " + ex.getMessage(), k());
                }
                break;
        }
    }

    public static int getScreenWidth(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Override
    public void w() {
        super.w();
        Window window = c().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width comes from a dimension resource. If it is at least as wide as the screen,
        // MATCH_PARENT is used instead; for example, 400px on a 360px screen gives MATCH_PARENT.
        int width = Math.round(l().getDimension(R.dimen.new_playlist_width));
        if(width >= getScreenWidth(k())) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = width;
        }
        window.setAttributes(params);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window feature is requested before the layout is inflated.
        c().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_share, container, false);
        v.findViewById(R.id.linearAudio).setOnClickListener(this);
        v.findViewById(R.id.linearText).setOnClickListener(this);
        v.findViewById(R.id.linearImage).setOnClickListener(this);
        return v;
    }
}
