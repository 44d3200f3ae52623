/*
 * Lists the presets that MusicDatabase returns for the given mode and hands the tapped one, with
 * its index, to a PresetListener before closing. The position and mode travel through the
 * arguments and are copied into fields in onCreate. They are then used to build the PresetAdapter
 * and to scroll to the preselected row once the activity exists.
 */
package com.elvaza.Stellio.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.NamedData;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;

public class PresetsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    PresetAdapter adapter;
    PresetListener selectionListener;
    private int position;
	private int mode;

    public static PresetsDialog newInstance(int position, int mode) {
        PresetsDialog dialog = new PresetsDialog();
        Bundle arg = new Bundle();
        arg.putInt("pos", position);
        arg.putInt("mode", mode);
        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read into fields once, so onCreateView and onActivityCreated() see the same position and
        // mode.
        position = getArguments().getInt("pos");
        mode = getArguments().getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_presets, container, false);
        TextView text = (TextView) v.findViewById(R.id.textTitle);
        text.setText(R.string.presets);
        listView = (ListView) v.findViewById(R.id.listView);
        MusicDatabase db_manager = MusicDatabase.getInstance();
        // Presets are fetched on the main thread every time the view is built; the position is
        // also given to the adapter.
        adapter = new PresetAdapter(this, getActivity(), db_manager.getPresets(mode), position);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scrolls to the initial position unless it equals 519815, in which case the list stays at
        // the top.
        if (position != 519815) listView.setSelection(position);
    }

    public void setOnPresetSelectedListener(PresetListener onEffectSelectedListener) {
        selectionListener = onEffectSelectedListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedIndex(position);
        // Without a listener, the tap only updates the adapter's selection and closes the dialog.
        if (selectionListener != null) selectionListener.onPresetAdded((NamedData) adapter.getItemAt(position), position);
        dismiss();
    }
}
