/*
 * A FrameLayout holding a horizontal ProgressBar and a centred white label. setDownloadState picks
 * the background colour and the label text for a state, while updateState and updateProgress first
 * set the bar's max and progress. The label adds a percentage only while downloading or stopped,
 * outside simple mode, and only when the bar's max is above 1.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xmodgamesmax.R;

/** The game button: a label telling what a tap does, over a bar showing the download's progress. */
public class ExDetailDownloadController extends FrameLayout {
    public enum DownloadState {
        UNDOWNLOAD, DOWNLOADING, STOPING, WAITNG, DOWNLOADFINISH, INSTALLED, UPDATE, NONE
    }

    /**
     * Public, so callers can read it; writing the field directly skips the colour and label
     * update.
     */
    public DownloadState currentState = DownloadState.NONE;
    private final ProgressBar bar;
    private final TextView label;
    private boolean simpleMode;

    public ExDetailDownloadController(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The progress darkens the state colour from the left instead of covering it.
        bar.setProgressDrawable(new ClipDrawable(new ColorDrawable(0x40000000), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getResources().getColor(R.color.White));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        setDownloadState(DownloadState.UNDOWNLOAD);
    }

    /** Simple mode (the compact bottom-bar twin) shows the label without the percentage. */
    public void setIsSimpleMode(boolean simple) {
        simpleMode = simple;
        showLabel();
    }

    public void setDownloadState(DownloadState state) {
        currentState = state;
        if (state == DownloadState.DOWNLOADFINISH || state == DownloadState.INSTALLED) {
            // Max 1 with progress 1 fills the bar for finished or installed, whatever the last
            // download size was.
            bar.setMax(1);
            bar.setProgress(1);
        } else if (state == DownloadState.UNDOWNLOAD || state == DownloadState.UPDATE || state == DownloadState.NONE) {
            // Only the progress is reset here and the max keeps its last value; downloading,
            // stopped and waiting leave the bar as updateState set it.
            bar.setProgress(0);
        }
        int color;
        switch (state) {
            case DOWNLOADING:
                color = R.color.detail_blue;
                break;
            case STOPING:
            case WAITNG:
                color = R.color.detail_orange;
                break;
            case INSTALLED:
            case DOWNLOADFINISH:
                color = R.color.detail_green;
                break;
            default:
                color = R.color.detail_dark;
                break;
        }
        setBackgroundColor(getResources().getColor(color));
        showLabel();
    }

    public void updateState(DownloadState state, int current, int total) {
        // A total of 0 or less becomes max 1, so the percentage never divides by zero; the max is
        // set before the progress because the bar clamps progress to its current max.
        bar.setMax(Math.max(total, 1));
        bar.setProgress(current);
        // setDownloadState runs last, so the label's percentage uses the new max and progress.
        setDownloadState(state);
    }

    /** A running download's progress: total bytes and bytes so far. */
    public void updateProgress(int total, int current) {
        // The argument order differs from updateState: total comes first here and current first
        // there.
        updateState(DownloadState.DOWNLOADING, current, total);
    }

    private void showLabel() {
        int text;
        switch (currentState) {
            case DOWNLOADING:
                text = R.string.stop_download;
                break;
            case STOPING:
                text = R.string.download_start;
                break;
            case WAITNG:
                text = R.string.download_wait;
                break;
            case DOWNLOADFINISH:
                text = R.string.download_detail_install;
                break;
            case INSTALLED:
                text = R.string.launch;
                break;
            case UPDATE:
                text = R.string.update;
                break;
            case NONE:
                // NONE clears the label and skips the percentage step.
                label.setText("");
                return;
            default:
                text = R.string.download;
                break;
        }
        String labelText = getResources().getString(text);
        // max > 1 keeps the percentage off when no size is known, e.g. a total of 0 that was
        // clamped to max 1.
        if (!simpleMode && (currentState == DownloadState.DOWNLOADING || currentState == DownloadState.STOPING) && bar.getMax() > 1) {
            // 100L makes the product a long so large byte counts cannot overflow an int:
            // 30,000,000 of 60,000,000 gives 50%.
            labelText += " " + (int) (100L * bar.getProgress() / bar.getMax()) + "%";
        }
        label.setText(labelText);
    }
}
