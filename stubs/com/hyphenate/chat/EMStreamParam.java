// Stand-in for the Hyphenate SDK's EMStreamParam: what the client publishes to a conference.
package com.hyphenate.chat;

public class EMStreamParam {
    private EMConferenceStream.StreamType streamType = EMConferenceStream.StreamType.NORMAL;
    private boolean videoOff;
    private boolean audioOff;

    public void setStreamType(EMConferenceStream.StreamType streamType) {
        this.streamType = streamType;
    }

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public void setAudioOff(boolean audioOff) {
        this.audioOff = audioOff;
    }

    public boolean isVideoOff() {
        return videoOff;
    }

    public boolean isAudioOff() {
        return audioOff;
    }
}
