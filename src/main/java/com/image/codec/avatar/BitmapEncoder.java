package com.image.codec.avatar;

import android.graphics.Bitmap;

import com.google.protobuf.ByteString;
import com.protocol.model.ProductApi;

import java.io.ByteArrayOutputStream;

/** Packs a bitmap as a JPEG into the upload message the server stores. */
public class BitmapEncoder {

    /** The upload of this bitmap under the given id; throws IllegalArgumentException when there is none or it can't be compressed. */
    public static ProductApi.AvatarUpload encode(int id, Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("no bitmap");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IllegalArgumentException("bitmap not compressed");
        }
        return ProductApi.AvatarUpload.newBuilder()
                .setId(id)
                .setWidth(bitmap.getWidth())
                .setHeight(bitmap.getHeight())
                .setData(ByteString.copyFrom(out.toByteArray()))
                .build();
    }
}
