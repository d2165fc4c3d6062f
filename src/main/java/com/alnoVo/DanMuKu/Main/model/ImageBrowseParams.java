/*
 * Plain holder of the image viewer's arguments; position picks which entry of paths is shown
 * first.
 */
package com.alnoVo.DanMuKu.Main.model;

import java.util.List;

/** The image viewer (1204): the images (paths or URLs), their ids (sent back in event 1005 on delete), the one to show. */
public class ImageBrowseParams {
    public List paths;
    public List ids;
    public int position;
}
