/*
 * Shows a colour picker dialog that starts from the colour passed to newInstance, defaulting to
 * white. While the user drags, onColorChanged repaints the hex label and the "new" panel, and the
 * "old" panel keeps the starting colour for comparison. On OK, the optional ResultCallback2
 * receives the picker's colour both as an int and as formatColor's "#AARRGGBB" string, and the
 * dialog dismisses itself.
 */
package com.elvaza.Stellio.Dialogs;

import afzkl.development.colorpickerview.view.ColorPanelView;
import afzkl.development.colorpickerview.view.ColorPickerView;
import afzkl.development.colorpickerview.view.OnColorChangedListener;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ScreenUtils;

/**
 * Receives live colour changes from the picker through onColorChanged(int) and reports the chosen colour on OK.
 */
public class ColorPickerDialog extends DialogFragment implements OnColorChangedListener, View.OnClickListener {

    private ColorPickerView colorPicker;
    private ColorPanelView oldColorPanel;
    private TextView colorText;
    private ColorPanelView newColorPanel;
	/**
	 * Optional; it must be set through setOnColorSelectedListener before OK is pressed to receive
	 * the result.
	 */
	private ResultCallback2 listener;

    public void setOnColorSelectedListener(ResultCallback2 listener) {
		this.listener = listener;
	}

    public static ColorPickerDialog newInstance(int intColor) {
        ColorPickerDialog m = new ColorPickerDialog();

        Bundle b = new Bundle();
        b.putInt("intColor", intColor);
        m.setArguments(b);
        return m;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v=inflater.inflate(R.layout.dialog_pick_color, container, false);

        int intColor = getArguments().getInt("intColor", Color.WHITE);

        colorPicker = (ColorPickerView) v.findViewById(R.id.color_picker_view);
        oldColorPanel = (ColorPanelView) v.findViewById(R.id.color_panel_old);
        colorText = (TextView) v.findViewById(R.id.textColor);
        newColorPanel = (ColorPanelView) v.findViewById(R.id.color_panel_new);
        v.findViewById(R.id.buttonOk).setOnClickListener(this);

        boolean largeScreen = ScreenUtils.isLargeScreen(getResources());
        boolean landscape = ScreenUtils.isLandscape(getResources());
        // Small landscape screens drop the title and pad the panel row by the picker's drawing
        // offset on both sides, e.g. an offset of 7.6 gives 8 px.
        if (landscape && !largeScreen) {
            v.findViewById(R.id.textTitle).setVisibility(View.GONE);
            ((LinearLayout) oldColorPanel.getParent()).setPadding(
                    Math.round(colorPicker.getDrawingOffset()), 0,
                    Math.round(colorPicker.getDrawingOffset()), 0);
        }

        // The alpha slider appears only on large screens in portrait.
        colorPicker.setAlphaSliderVisible(largeScreen && !landscape);

        // Called directly before the listener is attached, so the label and new panel show the
        // starting colour at once.
        onColorChanged(intColor);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setColor(intColor, true);

        // The old panel is set only here, so it keeps the initial colour for the dialog's
        // lifetime.
        oldColorPanel.setColor(intColor);

		return v;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Always gives eight hex digits: 0xFFFF0000 gives "#FFFF0000", and 0x00FF0000 gives
     * "#00FF0000".
     */
    public static String formatColor(int intColor) {
        // %08X gives uppercase hex zero-padded to eight digits, so the alpha byte is always
        // present.
        String stringColor = "#" + String.format("%08X", intColor);
        return stringColor;
    }
	
	@Override
	public void onClick(View v) {
		// The listener is optional; dismissAllowingStateLoss() is called either way.
		if (listener!=null) {
            // Reads the picker's current colour rather than the last value passed to
            // onColorChanged.
            int intColor = colorPicker.getColor();
			listener.onResult(intColor, formatColor(intColor));
        }
		dismissAllowingStateLoss();
	}

    @Override
    public void onColorChanged(int intColor) {
        // The label is drawn in the colour it names, so a transparent colour also makes its text
        // transparent.
        colorText.setTextColor(intColor);
        colorText.setText(formatColor(intColor));

        newColorPanel.setColor(intColor);
    }
}
