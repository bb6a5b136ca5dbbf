// Stand-in for the Hyphenate SDK's EMImageMessageBody: an image attachment with its size. The
// sender's image is its own thumbnail; the server keeps a copy of it as the thumbnail.
package com.hyphenate.chat;

import android.graphics.BitmapFactory;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    private final int width;
    private final int height;

    EMImageMessageBody(File image) {
        super(image);
        thumbnailLocal = localUrl;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localUrl, bounds);
        width = Math.max(bounds.outWidth, 0);
        height = Math.max(bounds.outHeight, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public String thumbnailLocalPath() {
        return thumbnailLocal;
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return thumbnailStatus;
    }
}
