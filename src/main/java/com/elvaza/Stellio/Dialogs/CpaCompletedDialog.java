/*
 * Shows the code passed in the arguments in an editable field, with three actions: copy it to the
 * clipboard with a toast, open the app's site, or close this dialog and open BoundKeyDialog.
 */
package com.elvaza.Stellio.Dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ToastUtils;

public class CpaCompletedDialog extends DialogFragment implements View.OnClickListener {

    private String code;

    public static CpaCompletedDialog newInstance(String key) {
        CpaCompletedDialog f = new CpaCompletedDialog();
        Bundle args = new Bundle();
        args.putString("code", key);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.dialog_cpa_completed, container, false);

        EditText editNewPlaylist = (EditText) inflate.findViewById(R.id.editNewPlaylist);
        // The code is kept in a field so that the copy action uses the value from the arguments,
        // not whatever is typed into the field.
        code = getArguments().getString("code");
        editNewPlaylist.setText(code);
        inflate.findViewById(R.id.buttonDelete).setOnClickListener(this);
        inflate.findViewById(R.id.textOnSite).setOnClickListener(this);
        inflate.findViewById(R.id.textCopy).setOnClickListener(this);

        return inflate;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonDelete) {
            dismissAllowingStateLoss();
            BoundKeyDialog dialog = BoundKeyDialog.newInstance(true);
            dialog.show(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
        } else if (v.getId() == R.id.textCopy) {
            AudioFileUtils.copyToClipboard(code, getActivity());
            ToastUtils.showToast("Успешно", getActivity());
        } else {
            Intent i = IntentUtils.createSiteIntent(getActivity(), "com.elvaza.Stellio");
            startActivity(i);
        }
    }
}
