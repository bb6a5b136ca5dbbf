// Stand-in for the Hyphenate SDK's EMConferenceStream: a member's published stream. The media
// server keeps one object per stream, so listeners get the same object when it is added and
// removed. Streams have no name or extension in the stand-in.
package com.hyphenate.chat;

public class EMConferenceStream {
    public enum StreamType {
        NORMAL, DESKTOP
    }

    private String streamId;
    private String username;
    boolean audioOff;
    boolean videoOff;

    public EMConferenceStream() {
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** The stand-in names members by their user names. */
    public String getMemberName() {
        return username;
    }

    public String getStreamName() {
        return null;
    }

    public String getExtension() {
        return null;
    }

    public boolean isAudioOff() {
        return audioOff;
    }

    public boolean isVideoOff() {
        return videoOff;
    }
}
