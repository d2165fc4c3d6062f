/*
 * Lets the user pick an image from a grid and crop it, then hands the cropped bitmap to a Callback
 * passed in as the view's data. The right action button works in two steps, switched by the
 * cropping flag. The first press loads the first picked path into a new crop layout and hides the
 * grid. The second press clips the image, passes the result to the callback and goes back. Back
 * while cropping returns to the grid instead of closing the view.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.Widget.ClipImageLayout;
import com.alnoVo.DanMuKu.Widget.ImageGridView;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class UserIconChooseView extends BaseMiddleView{
	public interface Callback{
		void onBitmapChosen(Bitmap bitmap);
	}

	private Callback callback;
	private ImageGridView imageGrid;
	private ClipImageLayout clipLayout;
	/**
	 * True while the crop layout is showing; onClickRight reads it to pick a step and onClickBack
	 * clears it.
	 */
	private boolean cropping = false;

    private ImageGridView.Listener pickListener = new ImageGridView.Listener() {
        @Override
        public void onPickCountChanged(int pickedCount, int maxCount) {
            // Button label is the ok string followed by the count, for example "(1/1)" once one
            // image is picked.
            setActionBarRightText(getStringRes(R.string.ok)+"("+pickedCount+"/"+maxCount+")");
        }

        @Override
        public void onAlbumChanged(String albumName) {
            setActionBarTitle(albumName);
        }
    };

    public UserIconChooseView(Context context, Object data) {
		super(context, data);

		// A non-null data of another type throws ClassCastException here; null data leaves
		// callback null, and onClickRight checks for that.
		callback = (Callback) data;

        setActionBarTitle(getStringRes(R.string.img_choose_title));
        setActionBarRightText(getStringRes(R.string.ok)+"(0/0)");
		showBackButton();

		initViews(context);

		cropping = false;
		// Both children stay in the content container; only their visibility changes, and the crop
		// layout starts hidden.
		addContentView(imageGrid);
		addContentView(clipLayout);
	}

	private void initViews(Context context){
		imageGrid = new ImageGridView(context, 1, new ArrayList<String>(), pickListener);
        clipLayout = new ClipImageLayout(context, null);
        clipLayout.setVisibility(View.GONE);
	}

    @Override
    public void onShow(){
        super.onShow();

        imageGrid.refresh();
    }

    @Override
    protected void onClickRight(){
		if(cropping){
	        if(callback != null && clipLayout != null){
	            Logger.debug("FloatUserIconChooseView", "bitmap:"+clipLayout.clip());

				callback.onBitmapChosen(clipLayout.clip());
	        }

			DanMuKuManager.goBack();
		}else{
			// Only the first picked path is used; with nothing picked the press does nothing.
			if(imageGrid.getKeySet().size() > 0){
				String path = imageGrid.getKeySet().get(0);
				imageGrid.setVisibility(View.GONE);

                // The old crop layout is swapped for a new one, so each crop starts from a new
                // layout and not the previous one.
                contentContainer.removeView(clipLayout);
                clipLayout = new ClipImageLayout(context, null);
				addContentView(clipLayout);
				clipLayout.setVisibility(View.VISIBLE);
				clipLayout.setZoomImageViewSrc(loadBitmap(path));

				cropping = true;
			}
		}
    }

	@Override
	protected void onClickBack(){
		// Back closes the view only from the grid; from the crop step it shows the grid again.
		if(imageGrid.getVisibility() == View.VISIBLE){
			super.onClickBack();
		}else{
			imageGrid.setVisibility(View.VISIBLE);
			clipLayout.setVisibility(View.GONE);
			cropping = false;
		}
	}

    @Override
    public void initWindowParams(){
        super.initWindowParams();
        windowFlag = true;
    }

    /**
     * Reads only the bounds first, then halves both sides until each is at most 2048. For example,
     * 5000x3000 becomes 2500x1500 and then 1250x750, so inSampleSize is 4.
     */
    private Bitmap loadBitmap(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1; // 1表示不缩放

        while(width > 2048 || height > 2048){
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        File file = new File(imgPath);
        Bitmap result = null;
        // Returns null when the file does not exist.
        if(file.exists()){
            result = BitmapFactory.decodeFile(imgPath, options);
        }

        return result;
    }

}
