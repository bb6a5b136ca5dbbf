// Stand-in for the Hyphenate SDK's EMConferenceListener: members and streams of the conference
// the client is in.
package com.hyphenate;

import com.hyphenate.chat.EMConferenceManager;
import com.hyphenate.chat.EMConferenceMember;
import com.hyphenate.chat.EMConferenceStream;
import com.hyphenate.chat.EMStreamStatistics;

import java.util.List;

public interface EMConferenceListener {
    /** The stand-in's media server reports no connection states, so there are none to name. */
    enum ConferenceState {
    }

    void onMemberJoined(EMConferenceMember member);

    void onMemberExited(EMConferenceMember member);

    void onStreamAdded(EMConferenceStream stream);

    void onStreamRemoved(EMConferenceStream stream);

    void onStreamUpdate(EMConferenceStream stream);

    void onPassiveLeave(int error, String message);

    void onConferenceState(ConferenceState state);

    void onStreamSetup(String streamId);

    void onSpeakers(List<String> speakers);

    void onReceiveInvite(String confId, String password, String extension);

    void onRoleChanged(EMConferenceManager.EMConferenceRole role);

    void onStreamStatistics(EMStreamStatistics statistics);
}
