/*
 * Wraps an ImageGridView set up with the limit and preselected paths from the opener's
 * ChooserArgs. The grid reports count and album changes to the action bar. OK closes the page,
 * then hands the selection to args.callback.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ImageGridView;
import com.xmodgamesmax.R;

/** The photo chooser (1207): ticks up to maxCount photos, and OK hands them to the opener's callback. */
public class PhotoChooseView extends BaseMiddleView {
    private final FloatDialogParams.ChooserArgs args;
    private final ImageGridView chooser;

    public PhotoChooseView(Context context, Object params) {
        super(context, params);
        args = (FloatDialogParams.ChooserArgs) params;
        setActionBarTitle(getStringRes(R.string.img_choose_title));
        setActionBarRightText(getStringRes(R.string.ok));
        chooser = new ImageGridView(context, args.maxCount, args.selectedPaths, new ImageGridView.Listener() {
            @Override
            public void onPickCountChanged(int selectedCount, int maxCount) {
                // The OK label shows progress; for example, with two of nine picked it reads
                // OK(2/9).
                setActionBarRightText(getStringRes(R.string.ok) + "(" + selectedCount + "/" + args.maxCount + ")");
            }

            @Override
            public void onAlbumChanged(String folder) {
                setActionBarTitle(folder);
            }
        });
        addContentView(chooser);
        chooser.refresh();
    }

    @Override
    protected void onClickRight() {
        // Going back first means the opener is on screen again when it receives the paths.
        DanMuKuManager.goBack();
        args.callback.onPhotosSelected(chooser.getKeySet());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the grid when the page leaves the screen.
        chooser.release();
    }
}
