// Stand-in for the Hyphenate SDK's EMStreamParam: what the client publishes to a conference.
package com.hyphenate.chat;

public class EMStreamParam {
    private boolean videoOff;
    private boolean audioOff;

    /** The stand-in publishes every stream the same way, whatever its type. */
    public void setStreamType(EMConferenceStream.StreamType streamType) {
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
