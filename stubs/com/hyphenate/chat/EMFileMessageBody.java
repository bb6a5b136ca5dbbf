// Stand-in for the Hyphenate SDK's EMFileMessageBody: a message's attachment. The sender's body
// points at the local file; sending uploads it to the in-memory server (remote URL and secret);
// a recipient's copy points at where a download puts it. Image and video bodies add a thumbnail,
// kept here as well so downloads treat both alike.
package com.hyphenate.chat;

import java.io.File;
import java.util.UUID;

public class EMFileMessageBody extends EMMessageBody implements Cloneable {
    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }

    String localUrl;
    String remoteUrl;
    String secret;
    EMDownloadStatus downloadStatus = EMDownloadStatus.SUCCESSED;
    String thumbnailLocal;
    String thumbnailUrl;
    String thumbnailSecret;
    EMDownloadStatus thumbnailStatus = EMDownloadStatus.SUCCESSED;
    private final String displayName;
    private final long fileSize;

    EMFileMessageBody(File file) {
        localUrl = file.getPath();
        displayName = file.getName();
        fileSize = file.length();
    }

    public String displayName() {
        return displayName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    public EMDownloadStatus downloadStatus() {
        return downloadStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    void upload() {
        remoteUrl = Server.upload(localUrl);
        secret = UUID.randomUUID().toString();
        if (thumbnailLocal != null) {
            thumbnailUrl = Server.upload(thumbnailLocal);
            thumbnailSecret = UUID.randomUUID().toString();
        }
    }

    @Override
    EMMessageBody copyFor(String user, String msgId) {
        EMFileMessageBody copy;
        try {
            copy = (EMFileMessageBody) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.localUrl = Server.downloadPath(user, msgId + "_" + displayName);
        copy.downloadStatus = EMDownloadStatus.PENDING;
        if (thumbnailUrl != null) {
            copy.thumbnailLocal = Server.downloadPath(user, msgId + "_thumb_" + displayName);
            copy.thumbnailStatus = EMDownloadStatus.PENDING;
        }
        return copy;
    }
}
