// Stand-in for the Hyphenate SDK's EMCallSession: the live one-to-one call, with the ext string the
// caller passed. Calls are never recorded on the stand-in's server.
package com.hyphenate.chat;

public class EMCallSession {
    private final String callId = Server.newId();
    private final String ext;
    /** who the call is with */
    final String remoteName;
    final boolean incoming;
    boolean accepted;

    EMCallSession(String remoteName, String ext, boolean incoming) {
        this.remoteName = remoteName;
        this.ext = ext;
        this.incoming = incoming;
    }

    public String getCallId() {
        return callId;
    }

    public String getExt() {
        return ext;
    }

    public boolean isRecordOnServer() {
        return false;
    }

    public String getServerRecordId() {
        return null;
    }
}
