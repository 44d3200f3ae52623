// Stand-in for the colour picker library's OnColorChangedListener.
package afzkl.development.colorpickerview.view;

/** Told each time the colour in a {@link ColorPickerView} changes. */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
