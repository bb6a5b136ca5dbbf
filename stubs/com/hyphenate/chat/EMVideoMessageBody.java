// Stand-in for the Hyphenate SDK's EMVideoMessageBody: a video attachment with its duration and
// thumbnail image.
package com.hyphenate.chat;

import java.io.File;

public class EMVideoMessageBody extends EMFileMessageBody {
    private final int duration;

    /**
     * Package-private in this stub, unlike the SDK, whose constructor is public.
     */
    EMVideoMessageBody(String videoPath, String thumbPath, int duration) {
        super(new File(videoPath));
        thumbnailLocal = thumbPath;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public long getVideoFileLength() {
        return getFileSize();
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public String getLocalThumb() {
        return thumbnailLocal;
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return thumbnailStatus;
    }
}
