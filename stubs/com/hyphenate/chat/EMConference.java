// Stand-in for the Hyphenate SDK's EMConference: the client's handle on a joined conference, with
// the ids of the streams it publishes.
package com.hyphenate.chat;

import java.util.EnumMap;
import java.util.Map;

public class EMConference {
    private final String conferenceId;
    private final String password;
    private final Map<EMConferenceStream.StreamType, String> pubStreamIds = new EnumMap<>(EMConferenceStream.StreamType.class);

    EMConference(String conferenceId, String password) {
        this.conferenceId = conferenceId;
        this.password = password;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getPassword() {
        return password;
    }

    public void setPubStreamId(String streamId, EMConferenceStream.StreamType type) {
        pubStreamIds.put(type, streamId);
    }

    public String getPubStreamId(EMConferenceStream.StreamType type) {
        return pubStreamIds.get(type);
    }
}
