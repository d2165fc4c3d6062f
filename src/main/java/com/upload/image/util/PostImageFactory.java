package com.upload.image.util;

import com.google.protobuf.ByteString;
import com.protocol.model.ProductApi;
import com.xxlib.utils.FileUtil;

import java.io.File;
import java.io.IOException;

/** A post image for upload: its id (the N of its <imageN> tag), its bytes and size. */
public class PostImageFactory {
    public static ProductApi.AvatarUpload create(int id, File file, int width, int height) throws IOException {
        byte[] data = FileUtil.read(file.getPath());
        if (data == null) {
            throw new IOException("can't read " + file);
        }
        return ProductApi.AvatarUpload.newBuilder().setId(id).setData(ByteString.copyFrom(data))
                .setWidth(width).setHeight(height).build();
    }
}
