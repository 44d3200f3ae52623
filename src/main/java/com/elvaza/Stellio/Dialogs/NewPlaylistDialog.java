/*
 * Asks for a name for a new or edited playlist, preset or folder, chosen by a mode integer in the
 * arguments, and returns it through a StringActionListener. The name can be typed or filled in
 * from a speech-recognition result. Both the save button and the IME actions go through submit,
 * which checks the name with the callback before dismissing the dialog. submit dereferences the
 * callback without a check, so setCallback has to be called before the user can submit.
 */
package com.elvaza.Stellio.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ClickDrawEditText;

import java.util.ArrayList;

public class NewPlaylistDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Answers whether a name is taken and receives the accepted name. It is held only in this
     * field, not in the arguments.
     */
    private StringActionListener callback;

    private ClickDrawEditText nameEdit;

    private TextView errorText;

    /**
     * Modes 1–3 display a count, so they are built with this factory.
     */
    static public NewPlaylistDialog newInstanceWithCount(int mode, int count) {
        NewPlaylistDialog p = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putInt("title", mode);
        args.putInt("count", count);
        p.setArguments(args);
        return p;
    }

    /**
     * Modes 4 and 5 fill the field with the init_title value from the arguments.
     */
    static public NewPlaylistDialog newInstanceWithInitTitle(int mode, String title) {
        NewPlaylistDialog p = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putInt("title", mode);
        args.putString("init_title", title);
        p.setArguments(args);
        return p;
    }

    /**
     * Width in pixels of the default display. onResume uses it to limit the dialog width.
     */
    public static int getScreenWidth(Activity activity) {
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.x;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // If this width is not smaller than the screen, MATCH_PARENT is used instead. For example,
        // 400 px on a 360 px screen becomes MATCH_PARENT.
        int width = Math.round(getResources().getDimension(R.dimen.new_playlist_width));

        if (width < getScreenWidth(getActivity())) {
            p.width = width;
        } else {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(p);
    }

    public void setCallback(StringActionListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_new_playlist, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button saveButton = (Button) view.findViewById(R.id.buttonSaveNewDialog);
        saveButton.setOnClickListener(this);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textCount = (TextView) view.findViewById(R.id.textCount);
        TextView textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
        nameEdit = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
        // The dimmed voice icon goes on the right in every known mode, and taps on the right-hand
        // drawable start recognition.
        Drawable voice = getResources().getDrawable(R.drawable.voice);
        voice.setAlpha(80);
        // Modes: 1 new playlist, 2 edit playlist, 3 new preset, 4 new folder, 5 edit folder. Any
        // other value leaves the layout's texts as they are and sets no drawables.
        switch (getArguments().getInt("title")) {
            case 1:
                textCount.setText(getString(R.string.playlists_count) + getArguments().getInt("count"));
                textTitle.setText(getString(R.string.new_playlist));
                nameEdit.setHint(R.string.my_playlist);
                textSubTitle.setText(getString(R.string.name_playlist));
                Drawable d = getResources().getDrawable(R.drawable.icon_playlist);
                // mutate() before setAlpha keeps the alpha change on this instance instead of on
                // the state shared with other drawables loaded from the same resource.
                d.mutate().setAlpha(70);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(d, null, voice, null);
                break;
            case 2:
                textCount.setText(getString(R.string.playlists_count) + getArguments().getInt("count"));
                textTitle.setText(getString(R.string.edit_playlist));
                nameEdit.setHint(R.string.my_playlist);
                textSubTitle.setText(getString(R.string.name_playlist));
                Drawable e = getResources().getDrawable(R.drawable.icon_playlist);
                e.mutate().setAlpha(70);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(e, null, voice, null);
                break;
            case 3:
                textCount.setText(getString(R.string.presets_count) + getArguments().getInt("count"));
                textTitle.setText(getString(R.string.new_preset));
                nameEdit.setHint(R.string.my_preset);
                textSubTitle.setText(getString(R.string.name_preset));
                Drawable f = getResources().getDrawable(R.drawable.icon_playlist);
                f.mutate().setAlpha(70);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(f, null, voice, null);
                break;
            case 4:
                // Folder modes hide the count, but INVISIBLE still reserves its space in the
                // layout.
                textCount.setVisibility(View.INVISIBLE);
                textTitle.setText("Создать папку");
                nameEdit.setHint("Моя папка");
                textSubTitle.setText("Название папки");
                nameEdit.setText(getArguments().getString("init_title"));
                Drawable folderIcon = getResources().getDrawable(R.drawable.icon_folder);
                folderIcon.mutate().setAlpha(70);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, voice, null);
                break;
            case 5:
                textCount.setVisibility(View.INVISIBLE);
                textTitle.setText("Изменить папку");
                nameEdit.setHint("Моя папка");
                nameEdit.setText(getArguments().getString("init_title"));
                textSubTitle.setText("Название папки");
                Drawable editFolderIcon = getResources().getDrawable(R.drawable.icon_folder);
                editFolderIcon.mutate().setAlpha(70);
                nameEdit.setCompoundDrawablesWithIntrinsicBounds(editFolderIcon, null, voice, null);
                break;
            default:
                break;
        }
        errorText = (TextView) view.findViewById(R.id.textDialogWrongName);
        // The error line starts hidden but keeps its space, so showing it later does not move the
        // other views.
        errorText.setVisibility(View.INVISIBLE);
        // Uses request code 364, which onActivityResult matches.
        nameEdit.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                if (target.equals(DrawablePosition.RIGHT)) {
                    try {
                        Intent intent = IntentUtils.createSpeechIntent("Say something...");
                        startActivityForResult(intent, 364);
                    } catch (Exception e) {
                        ToastUtils.showToast(R.string.fnct_not_available, getActivity());
                    }
                }
            }
        });
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these four IME actions submits, just as the save button does.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 364) {
                // Only the first, most confident phrase replaces the field's text. The user still
                // has to submit it.
                ArrayList<String> name = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (name.size() > 0)
                    nameEdit.setText(name.get(0));
            }
        }
    }

    /**
     * Rules, in order: a name for which isNameTaken returns true is rejected as already existing.
     * An empty field falls back to the hint text, which is checked the same way but skips the
     * length rule. A name of one or two characters is rejected. Anything else is accepted, dismissAllowingStateLoss() is
     * called, and then the callback gets the name.
     */
    final void submit() {
        String name = nameEdit.getText().toString();
        if (callback.isNameTaken(name)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.playlist_already_exist));
        } else if (name.length() == 0) {
            // For example, an empty field in mode 1 submits the my_playlist hint text, unless the
            // callback reports that name as taken.
            name = nameEdit.getHint().toString();
            if (callback.isNameTaken(name)) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.playlist_already_exist));
            } else {
                // Dismissing with state loss allowed avoids the exception a plain dismiss throws
                // after the instance state has been saved.
                dismissAllowingStateLoss();
                callback.onNameEntered(name);
            }
        } else if (name.length() < 3) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.enter_more_symbols));
        } else {
            dismissAllowingStateLoss();
            callback.onNameEntered(name);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the save button is registered with this listener.
        switch (v.getId()) {
            case R.id.buttonSaveNewDialog:
                submit();
                break;
            default:
                break;
        }
    }

}
