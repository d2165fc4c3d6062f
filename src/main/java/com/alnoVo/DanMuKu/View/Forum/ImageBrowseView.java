/*
 * Shows the pictures named in ImageBrowseParams one at a time, starting at its position, with
 * paths and ids read at the same index.
 */
package com.alnoVo.DanMuKu.View.Forum;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Main.model.ImageBrowseParams;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.xmodgamesmax.R;
import com.xxlib.utils.ImageLoader;

/** The image viewer (1204): one picture at a time (a tap shows the next); Delete sends event 1005 with its id and closes. */
public class ImageBrowseView extends BaseMiddleView {
    private final ImageBrowseParams params;
    private final ImageView imageView;
    private int position;

    public ImageBrowseView(Context context, Object data) {
        super(context, data);
        params = (ImageBrowseParams) data;
        position = params.position;
        setActionBarRightText(getStringRes(R.string.delete));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the first picture: with three paths, a tap on the third (position 2)
                // gives (2 + 1) % 3 = 0.
                position = (position + 1) % params.paths.size();
                showImage();
            }
        });
        addContentView(imageView);
        showImage();
    }

    private void showImage() {
        // Shown one-based, so position 0 of 3 reads 1/3.
        setActionBarTitle((position + 1) + "/" + params.paths.size());
        ImageLoader.getInstance().displayImage((String) params.paths.get(position), imageView, R.drawable.chat_image_default);
    }

    @Override
    protected void onClickRight() {
        // The id is read before going back, and the event is sent after the close, so its
        // receivers act once the viewer has gone.
        Object id = params.ids.get(position);
        DanMuKuManager.goBack();
        EventManager.getInstance().sendEvent(1005, id);
    }
}
