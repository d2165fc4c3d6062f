/*
 * Holds the callback type through which the photo chooser returns its selection.
 */
package com.alnoVo.DanMuKu.View.Forum;

import java.util.List;

public class PhotoCallbacks {
    /** The photo chooser (1207) hands over the chosen paths. */
    public interface OnPhotoSelected {
        void onPhotosSelected(List paths);
    }
}
