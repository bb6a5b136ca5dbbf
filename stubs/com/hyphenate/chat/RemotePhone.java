// Stand-in for the other party's phone (no SDK class): runs and tests drive it to play the remote
// side of the logged-in user's one-to-one call, or other users in a conference, or the account's
// other device and the server ending the session. Misuse (nothing to act on) throws
// IllegalStateException or IllegalArgumentException.
package com.hyphenate.chat;

import android.content.Intent;
import android.text.TextUtils;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;

public final class RemotePhone {
    private RemotePhone() {
    }

    /**
     * Calls the logged-in user: opens an incoming session carrying ext and sends the incoming-call
     * broadcast (extras "from" and "type", "video" or "voice") through the application context.
     */
    public static void ring(String from, boolean video, String ext) {
        EMClient client = EMClient.getInstance();
        EMCallManager calls = client.callManager();
        String me = loggedIn();
        if (TextUtils.isEmpty(from) || from.equals(me)) {
            throw new IllegalArgumentException("the caller must be another user: " + from);
        }
        if (calls.session != null) {
            throw new IllegalStateException("a call is already live");
        }
        calls.session = new EMCallSession(from, ext, true);
        calls.report(CallState.CONNECTING, null);
        calls.report(CallState.CONNECTED, null);
        Intent intent = new Intent(calls.getIncomingCallBroadcastAction())
                .setPackage(client.appContext.getPackageName())
                .putExtra("from", from)
                .putExtra("type", video ? "video" : "voice");
        client.appContext.sendBroadcast(intent);
    }

    /** Answers the user's ringing outgoing call: ACCEPTED. */
    public static void answer() {
        EMCallManager calls = EMClient.getInstance().callManager();
        ringingOutgoingCall(calls).accepted = true;
        calls.report(CallState.ACCEPTED, null);
    }

    /** Rejects the user's ringing outgoing call: DISCONNECTED with REJECTED. */
    public static void reject() {
        EMCallManager calls = EMClient.getInstance().callManager();
        ringingOutgoingCall(calls);
        calls.end(CallError.REJECTED);
    }

    /** Hangs up the live call, ringing or answered, either way: DISCONNECTED without an error. */
    public static void hangUp() {
        EMCallManager calls = EMClient.getInstance().callManager();
        if (calls.session == null) {
            throw new IllegalStateException("no call is live");
        }
        calls.end(null);
    }

    /**
     * The network between the phones changes; state names NETWORK_UNSTABLE, NETWORK_NORMAL or
     * NETWORK_DISCONNECTED, which the call's listeners hear.
     */
    public static void network(String state) {
        CallState change = CallState.valueOf(state);
        if (!change.name().startsWith("NETWORK_")) {
            throw new IllegalArgumentException("not a network state: " + state);
        }
        EMCallManager calls = EMClient.getInstance().callManager();
        if (calls.session == null) {
            throw new IllegalStateException("no call is live");
        }
        calls.report(change, null);
    }

    /**
     * username joins the conference and publishes a stream (audio and video on). An empty or null
     * confId means the conference the logged-in user is in, whose id a script cannot know.
     */
    public static void joinConference(String confId, String username) {
        EMClient.getInstance().conferenceManager().remoteJoined(conference(confId), username);
    }

    /** username leaves the conference with their streams; confId as for joinConference. */
    public static void leaveConference(String confId, String username) {
        EMClient.getInstance().conferenceManager().remoteLeft(conference(confId), username);
    }

    /** The logged-in account signs in on another device: the server ends this session with 206. */
    public static void signInElsewhere() {
        loggedIn();
        EMClient.getInstance().endSession(206);
    }

    /**
     * The server deletes the logged-in account with its data: the session ends with 207, logging in
     * with it fails as an unknown user and the name can be registered again.
     */
    public static void removeAccount() {
        String me = loggedIn();
        EMClient.getInstance().endSession(207);
        Server.removeAccount(me);
    }

    private static String loggedIn() {
        String me = EMClient.getInstance().getCurrentUser();
        if (me == null) {
            throw new IllegalStateException("nobody is logged in");
        }
        return me;
    }

    private static EMCallSession ringingOutgoingCall(EMCallManager calls) {
        EMCallSession call = calls.session;
        if (call == null || call.incoming || call.accepted) {
            throw new IllegalStateException("no outgoing call is ringing");
        }
        return call;
    }

    private static Server.Conference conference(String confId) {
        Server.Conference conference = TextUtils.isEmpty(confId)
                ? EMClient.getInstance().conferenceManager().joined : Server.conferences.get(confId);
        if (conference == null) {
            throw new IllegalArgumentException("no conference " + confId);
        }
        return conference;
    }
}
