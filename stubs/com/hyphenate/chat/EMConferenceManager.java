// Stand-in for the Hyphenate SDK's EMConferenceManager: conferences on a plain stand-in for the
// media server and devices. Conferences (id, password, members, streams) stay on the in-memory
// server while the process runs; this client is in at most one. Other users join and leave through
// RemotePhone, and the listeners hear them while the client is in the same conference. The design
// names no conference error codes, so failures use the nearest group ones: 201 not logged in,
// 600 no such conference, 601 already in a conference, 602 not in the conference (or not one's
// stream), 603 wrong password.
package com.hyphenate.chat;

import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EMConferenceManager {
    public enum EMConferenceType {
        LargeCommunication
    }

    /** The stand-in gives every member the same role, so there are none to name. */
    public enum EMConferenceRole {
    }

    private final CopyOnWriteArrayList<EMConferenceListener> listeners = new CopyOnWriteArrayList<>();
    volatile Server.Conference joined;
    private String member;
    private EMConferenceStream published;
    private final Map<String, EMConferenceStream> subscribed = new ConcurrentHashMap<>();
    private int cameraId;

    EMConferenceManager() {
    }

    public void addConferenceListener(EMConferenceListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeConferenceListener(EMConferenceListener listener) {
        listeners.remove(listener);
    }

    /** Makes a conference with a new id and the given password (the server makes one when it is empty), and joins it. */
    public void createAndJoinConference(EMConferenceType type, String password, EMValueCallBack<EMConference> callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            notJoined();
            Server.Conference conference = new Server.Conference(Server.newId(),
                    password == null || password.isEmpty() ? "pw" + Server.newId() : password);
            Server.conferences.put(conference.id, conference);
            return join(conference, me);
        });
    }

    /** Joins, then tells the listeners of the members and streams already there. */
    public void joinConference(String confId, String password, EMValueCallBack<EMConference> callback) {
        String me;
        Server.Conference conference;
        EMConference joinedConference;
        try {
            me = Server.me();
            notJoined();
            conference = confId == null ? null : Server.conferences.get(confId);
            if (conference == null) {
                throw new HyphenateException(600, "no conference " + confId);
            }
            if (!Objects.equals(conference.password, password)) {
                throw new HyphenateException(603, "wrong password for conference " + confId);
            }
            joinedConference = join(conference, me);
        } catch (HyphenateException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        callback.onSuccess(joinedConference);
        for (String other : conference.members) {
            if (!other.equals(me)) {
                EMConferenceMember joinedMember = new EMConferenceMember(other);
                fire(l -> l.onMemberJoined(joinedMember));
            }
        }
        for (EMConferenceStream stream : conference.streams) {
            if (!stream.getUsername().equals(me)) {
                fire(l -> l.onStreamAdded(stream));
            }
        }
    }

    /** Leaves the conference with this client's streams; the value is the conference id. */
    public void exitConference(EMValueCallBack<Object> callback) {
        Server.call(callback, () -> {
            String id = inConference().id;
            leave();
            return id;
        });
    }

    /** Publishes the client's stream; the value is the new stream id. */
    public void publish(EMStreamParam param, EMValueCallBack<String> callback) {
        Server.call(callback, () -> {
            published = inConference().publish(member, param);
            return published.getStreamId();
        });
    }

    public void unpublish(String streamId, EMValueCallBack<String> callback) {
        Server.call(callback, () -> {
            Server.Conference conference = inConference();
            if (published == null || !published.getStreamId().equals(streamId)) {
                throw new HyphenateException(602, "not a stream of yours: " + streamId);
            }
            conference.streams.remove(published);
            published = null;
            return streamId;
        });
    }

    /** The stand-in has no frames to show in view; the stream is only marked subscribed. */
    public void subscribe(EMConferenceStream stream, EMCallSurfaceView view, EMValueCallBack<String> callback) {
        Server.call(callback, () -> {
            if (!inConference().streams.contains(stream)) {
                throw new HyphenateException(602, "the stream is not in this conference");
            }
            subscribed.put(stream.getStreamId(), stream);
            return stream.getStreamId();
        });
    }

    public void unsubscribe(EMConferenceStream stream, EMValueCallBack<String> callback) {
        Server.call(callback, () -> {
            inConference();
            if (subscribed.remove(stream.getStreamId()) == null) {
                throw new HyphenateException(602, "the stream is not subscribed");
            }
            return stream.getStreamId();
        });
    }

    /** The other members of the conference the client is in. */
    public List<EMConferenceMember> getConferenceMemberList() {
        List<EMConferenceMember> members = new ArrayList<>();
        Server.Conference conference = joined;
        if (conference != null) {
            for (String other : conference.members) {
                if (!other.equals(member)) {
                    members.add(new EMConferenceMember(other));
                }
            }
        }
        return members;
    }

    /** The other members' streams, by stream id. */
    public Map<String, EMConferenceStream> getAvailableStreamMap() {
        Map<String, EMConferenceStream> streams = new LinkedHashMap<>();
        Server.Conference conference = joined;
        if (conference != null) {
            for (EMConferenceStream stream : conference.streams) {
                if (!stream.getUsername().equals(member)) {
                    streams.put(stream.getStreamId(), stream);
                }
            }
        }
        return streams;
    }

    public Map<String, EMConferenceStream> getSubscribedStreamMap() {
        return new HashMap<>(subscribed);
    }

    /** The stand-in has no camera, so nothing is drawn into view. */
    public void setLocalSurfaceView(EMCallSurfaceView view) {
    }

    /** interval in milliseconds; the stand-in hears no speakers, so onSpeakers never comes. */
    public void startMonitorSpeaker(int interval) {
    }

    public void stopMonitorSpeaker() {
    }

    public void openVoiceTransfer() {
        setPublished(stream -> stream.audioOff = false);
    }

    public void closeVoiceTransfer() {
        setPublished(stream -> stream.audioOff = true);
    }

    public void openVideoTransfer() {
        setPublished(stream -> stream.videoOff = false);
    }

    public void closeVideoTransfer() {
        setPublished(stream -> stream.videoOff = true);
    }

    /** 0 for the front camera, 1 for the back one. */
    public int getCameraId() {
        return cameraId;
    }

    public void switchCamera() {
        cameraId = 1 - cameraId;
    }

    /** Leaves the joined conference, if any, taking this client's streams with it. */
    void leave() {
        Server.Conference conference = joined;
        if (conference == null) {
            return;
        }
        removeMember(conference, member);
        joined = null;
        published = null;
        subscribed.clear();
    }

    /** Another user (RemotePhone) joins and publishes a stream with audio and video on. */
    void remoteJoined(Server.Conference conference, String username) {
        if (conference.members.contains(username)) {
            throw new IllegalStateException(username + " is already in conference " + conference.id);
        }
        conference.members.add(username);
        EMConferenceStream stream = conference.publish(username, new EMStreamParam());
        if (joined == conference) {
            EMConferenceMember joinedMember = new EMConferenceMember(username);
            fire(l -> l.onMemberJoined(joinedMember));
            fire(l -> l.onStreamAdded(stream));
        }
    }

    /** Another user (RemotePhone) leaves with their streams. */
    void remoteLeft(Server.Conference conference, String username) {
        if (!conference.members.contains(username)) {
            throw new IllegalStateException(username + " is not in conference " + conference.id);
        }
        List<EMConferenceStream> streams = removeMember(conference, username);
        if (joined == conference) {
            for (EMConferenceStream stream : streams) {
                subscribed.remove(stream.getStreamId());
                fire(l -> l.onStreamRemoved(stream));
            }
            EMConferenceMember leftMember = new EMConferenceMember(username);
            fire(l -> l.onMemberExited(leftMember));
        }
    }

    /** Takes username and their streams out of the conference; returns the streams. */
    private static List<EMConferenceStream> removeMember(Server.Conference conference, String username) {
        conference.members.remove(username);
        List<EMConferenceStream> streams = new ArrayList<>();
        for (EMConferenceStream stream : conference.streams) {
            if (stream.getUsername().equals(username)) {
                streams.add(stream);
            }
        }
        conference.streams.removeAll(streams);
        return streams;
    }

    private EMConference join(Server.Conference conference, String me) {
        conference.members.add(me);
        joined = conference;
        member = me;
        return new EMConference(conference.id, conference.password);
    }

    private void notJoined() throws HyphenateException {
        if (joined != null) {
            throw new HyphenateException(601, "already in conference " + joined.id);
        }
    }

    private Server.Conference inConference() throws HyphenateException {
        Server.Conference conference = joined;
        if (conference == null) {
            throw new HyphenateException(602, "not in a conference");
        }
        return conference;
    }

    private void setPublished(Consumer<EMConferenceStream> change) {
        EMConferenceStream stream = published;
        if (stream != null) {
            change.accept(stream);
        }
    }

    private void fire(Consumer<EMConferenceListener> event) {
        for (EMConferenceListener listener : listeners) {
            event.accept(listener);
        }
    }
}
