// Stand-in for the unserved SliderPreference library: a dialog preference holding a SeekBar that
// persists a float from 0 to 1, its default read from the XML.
package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
    private static final int STEPS = 100;
    private float value;
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    // stores a value, as a person's choice in the dialog does
    public void setValue(float newValue) {
        value = Math.max(0f, Math.min(1f, newValue));
        persistFloat(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(value * STEPS));
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        float newValue = (float) seekBar.getProgress() / STEPS;
        if (positiveResult && callChangeListener(newValue)) {
            setValue(newValue);
        }
    }
}
