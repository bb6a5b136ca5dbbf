// Stand-in for the Hyphenate SDK's EMClient: the process-wide client. It keeps the app context and
// options from init, creates accounts and logs users in and out against the in-memory server, tells
// the connection listeners, and hands out the managers.
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();

    Context appContext;
    EMOptions options = new EMOptions();
    private volatile String currentUser;
    private String hmsPushToken;
    private final CopyOnWriteArrayList<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager();
    private final EMCallManager callManager = new EMCallManager();
    private final EMConferenceManager conferenceManager = new EMConferenceManager();

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /** Each call replaces the context and options, so a new application gets the broadcasts. */
    public void init(Context context, EMOptions options) {
        appContext = context.getApplicationContext();
        this.options = options;
    }

    public EMOptions getOptions() {
        return options;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }

    public EMConferenceManager conferenceManager() {
        return conferenceManager;
    }

    public void createAccount(String username, String password) throws HyphenateException {
        if (TextUtils.isEmpty(username)) {
            throw new HyphenateException(101, "invalid user name");
        }
        if (TextUtils.isEmpty(password)) {
            throw new HyphenateException(102, "invalid password");
        }
        if (Server.accounts.putIfAbsent(username, password) != null) {
            throw new HyphenateException(203, "user already exists: " + username);
        }
    }

    /**
     * Checks the account, makes the user current and connected, tells the connection listeners and
     * the callback, then delivers everything other users caused for this user while they were away.
     */
    public void login(String username, String password, EMCallBack callback) {
        String stored = username == null ? null : Server.accounts.get(username);
        if (currentUser != null) {
            callback.onError(200, "already logged in as " + currentUser);
        } else if (TextUtils.isEmpty(username)) {
            callback.onError(101, "invalid user name");
        } else if (TextUtils.isEmpty(password)) {
            callback.onError(102, "invalid password");
        } else if (stored == null) {
            callback.onError(204, "user not found: " + username);
        } else if (!stored.equals(password)) {
            callback.onError(202, "wrong password");
        } else {
            currentUser = username;
            for (EMConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
            callback.onSuccess();
            Server.deliverQueued(username);
        }
    }

    /** A live call and a joined conference belong to the user and end with the logout. */
    public void logout(boolean unbindToken, EMCallBack callback) {
        if (currentUser == null) {
            callback.onError(201, "not logged in");
            return;
        }
        if (unbindToken) {
            hmsPushToken = null;
        }
        endSession(201);
        callback.onSuccess();
    }

    /**
     * Ends the logged-in user's session at once, as the connection goes: a live call and a joined
     * conference end, nobody is current, and the connection listeners hear error (201 at logout,
     * 206 or 207 when the server ends it).
     */
    void endSession(int error) {
        if (callManager.session != null) {
            callManager.end(null);
        }
        conferenceManager.leave();
        currentUser = null;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /** Connected while a user is logged in: the in-memory server is always reachable. */
    public boolean isConnected() {
        return currentUser != null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    /** Kept only: the stand-in has no push service. */
    public void sendHMSPushTokenToServer(String token) {
        hmsPushToken = token;
    }
}
