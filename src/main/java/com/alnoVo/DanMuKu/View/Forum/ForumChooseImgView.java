/*
 * Shows an image grid for adding pictures to a forum post, capped so that earlier and new picks
 * together stay at most 9. On confirm it sends the new picks as event 1004 and closes the page.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ImageGridView;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;

public class ForumChooseImgView extends BaseMiddleView {
    ArrayList selectedImages;
    ImageGridView chooser;

    public ForumChooseImgView(Context context, Object params) {
        super(context, params);
        setActionBarTitle(getStringRes(R.string.img_choose_title));
        setActionBarRightText(getStringRes(R.string.ok) + "");
        // params must be the ArrayList of images already chosen; its size sets the grid's
        // remaining slots.
        selectedImages = (ArrayList) params;
        // at most 9 images in total, including those already chosen
        chooser = new ImageGridView(context, 9 - selectedImages.size(), new ArrayList<String>(), chooserListener);
        chooser.refresh();
        addContentView(chooser);
    }

    @Override
    public void initWindowParams() {
        super.initWindowParams();
        windowFlag = true;
    }

    @Override
    protected void onClickRight() {
        super.onClickRight();
        Logger.debug("ForumChooseImgView", "size:" + chooser.getKeySet().size());
        // Only the keys picked in this grid are sent, not the earlier list passed in params.
        EventManager.getInstance().sendEvent(1004, chooser.getKeySet());
        DanMuKuManager.goBack();
    }

    /**
     * As a field initializer this runs after super returns but before the constructor body, which
     * is why the constructor can already pass it to ImageGridView.
     */
    private ImageGridView.Listener chooserListener = new ImageGridView.Listener() {
        @Override
        public void onPickCountChanged(int selectedCount, int totalCount) {
            // Counts earlier images plus current picks out of 9; for example, 3 earlier and 2
            // picked shows (5/9).
            setActionBarRightText(getStringRes(R.string.ok) + "(" + (selectedImages.size() + selectedCount) + "/9)");
        }

        @Override
        public void onAlbumChanged(String folder) {
            setActionBarTitle(folder);
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        chooser.release();
    }
}
