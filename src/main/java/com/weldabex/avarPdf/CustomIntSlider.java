/*
 * Wraps a SeekBar, which counts from 0, so that it shows and reports values from min to max, with
 * a label such as " 3 / 10". Progress is stored as value minus min, and each getter adds min back.
 * Only moves made by the user are passed to a hosting MainActivity as page changes.
 */
package com.weldabex.avarPdf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** The page slider: a SeekBar from min to max with the value shown; moving it turns the page. */
public class CustomIntSlider extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar seekBar;
    private final TextView label;
    private int min = 0;

    public CustomIntSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        label = new TextView(context);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setMin(int min) {
        // Reads the old max before min changes, so the top stays put: with max 10, setMin(1)
        // leaves a bar of 9 steps covering 1 to 10.
        int max = getMax();
        this.min = min;
        setMax(max);
    }

    public void setMax(int max) {
        // A max below min is clamped to an empty range.
        seekBar.setMax(Math.max(0, max - min));
        showValue();
    }

    public int getMax() {
        return min + seekBar.getMax();
    }

    public void setValue(int value) {
        seekBar.setProgress(value - min);
        showValue();
    }

    public int getValue() {
        return min + seekBar.getProgress();
    }

    private void showValue() {
        label.setText(" " + getValue() + " / " + getMax());
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        showValue();
        // Changes made through setValue arrive with fromUser false and so never turn the page.
        if (fromUser && getContext() instanceof MainActivity)
            ((MainActivity) getContext()).onPageChange(min + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
