// Stand-in for the Hyphenate SDK's EMCallManager: one-to-one calls against a plain stand-in for the
// media server and the devices. Placing a call opens a session and reports CONNECTING and
// CONNECTED; the callee is never the logged-in user here, so they count as offline: the push
// provider is told and the call rings until RemotePhone answers, rejects or hangs up, or this side
// ends it. Incoming calls come from RemotePhone.ring. An end this side asks for (endCall,
// rejectCall) is sent and the call stays current until the end arrives on the main thread, as the
// server's answer would; ends from the other side (RemotePhone) and of the session come at once.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.exceptions.EMServiceNotReadyException;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

public class EMCallManager {
    public interface EMCallPushProvider {
        void onRemoteOffline(String to);
    }

    private static final String INCOMING_CALL_ACTION = "com.hyphenate.chat.action.INCOMING_CALL";

    private final CopyOnWriteArrayList<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile EMCallPushProvider pushProvider;
    volatile EMCallSession session;
    private volatile CallState state = CallState.IDLE;

    EMCallManager() {
    }

    public String getIncomingCallBroadcastAction() {
        return INCOMING_CALL_ACTION;
    }

    public void setPushProvider(EMCallPushProvider provider) {
        pushProvider = provider;
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.remove(listener);
    }

    /** The live call, or null. */
    public EMCallSession getCurrentCallSession() {
        return session;
    }

    /** The last state reported: IDLE before the first call, DISCONNECTED after a call. */
    public CallState getCallState() {
        return state;
    }

    /** The stand-in draws no video and has no camera: the views and the switch change nothing. */
    public void setSurfaceView(EMCallSurfaceView local, EMCallSurfaceView opposite) {
    }

    public void switchCamera() {
    }

    public void makeVoiceCall(String username, String ext) throws EMServiceNotReadyException {
        makeCall(username, ext);
    }

    public void makeVideoCall(String username, String ext) throws EMServiceNotReadyException {
        makeCall(username, ext);
    }

    /** 201 when nobody is logged in, 101 for an unknown user or oneself, 801 while a call is live. */
    private void makeCall(String to, String ext) throws EMServiceNotReadyException {
        String me = EMClient.getInstance().getCurrentUser();
        if (me == null) {
            throw new EMServiceNotReadyException(201, "not logged in");
        }
        if (TextUtils.isEmpty(to) || to.equals(me) || !Server.accounts.containsKey(to)) {
            throw new EMServiceNotReadyException(101, "invalid callee: " + to);
        }
        if (session != null) {
            throw new EMServiceNotReadyException(801, "a call is already live");
        }
        session = new EMCallSession(to, ext, false);
        report(CallState.CONNECTING, null);
        report(CallState.CONNECTED, null);
        EMCallPushProvider provider = pushProvider;
        if (provider != null) {
            provider.onRemoteOffline(to);
        }
    }

    /** Answers a ringing incoming call; without one there is nothing to answer and it throws. */
    public void answerCall() throws HyphenateException {
        EMCallSession call = session;
        if (call == null || !call.incoming || call.accepted) {
            throw new HyphenateException(803, "no incoming call is ringing");
        }
        call.accepted = true;
        report(CallState.ACCEPTED, null);
    }

    /** Rejects the call while it rings, incoming or outgoing; without one it throws. */
    public void rejectCall() throws HyphenateException {
        EMCallSession call = session;
        if (call == null || call.accepted) {
            throw new HyphenateException(803, "no call is ringing");
        }
        endCall();
    }

    /**
     * Asks to end the live call; does nothing without one. The end (session cleared, DISCONNECTED)
     * arrives later on the main thread, unless the call has ended otherwise by then.
     */
    public void endCall() {
        EMCallSession call = session;
        if (call != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (session == call) {
                    end(null);
                }
            });
        }
    }

    public void pauseVoiceTransfer() throws HyphenateException {
        transfer(CallState.VOICE_PAUSE);
    }

    public void resumeVoiceTransfer() throws HyphenateException {
        transfer(CallState.VOICE_RESUME);
    }

    public void pauseVideoTransfer() throws HyphenateException {
        transfer(CallState.VIDEO_PAUSE);
    }

    public void resumeVideoTransfer() throws HyphenateException {
        transfer(CallState.VIDEO_RESUME);
    }

    private void transfer(CallState change) {
        if (session != null) {
            report(change, null);
        }
    }

    /** Clears the session and reports DISCONNECTED with the reason (null: none). */
    void end(CallError error) {
        session = null;
        report(CallState.DISCONNECTED, error);
    }

    void report(CallState newState, CallError error) {
        state = newState;
        for (EMCallStateChangeListener listener : listeners) {
            listener.onCallStateChanged(newState, error);
        }
    }
}
