// Stand-in for the Hyphenate SDK's contact manager: friend requests, answers and contact lists on
// the in-memory server. A request reaches the invitee's contact listener when they are logged in;
// a client set to accept invitations always accepts it as it arrives.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EMContactManager {
    private volatile EMContactListener listener;

    EMContactManager() {
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    public void addContact(String username, String reason) throws HyphenateException {
        String me = Server.me();
        checkAccount(username);
        Server.post(username, () -> {
            if (EMClient.getInstance().options.acceptInvitationAlways) {
                befriend(me);
                tell(l -> l.onContactAdded(me));
            } else {
                tell(l -> l.onContactInvited(me, reason));
            }
        });
    }

    public void acceptInvitation(String username) throws HyphenateException {
        Server.me();
        checkAccount(username);
        befriend(username);
    }

    public void declineInvitation(String username) throws HyphenateException {
        String me = Server.me();
        checkAccount(username);
        Server.post(username, () -> tell(l -> l.onFriendRequestDeclined(me)));
    }

    public void deleteContact(String username) throws HyphenateException {
        String me = Server.me();
        checkAccount(username);
        Server.contacts(me).remove(username);
        Server.contacts(username).remove(me);
        Server.post(username, () -> tell(l -> l.onContactDeleted(me)));
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        return new ArrayList<>(Server.contacts(Server.me()));
    }

    private static void checkAccount(String username) throws HyphenateException {
        if (TextUtils.isEmpty(username)) {
            throw new HyphenateException(101, "invalid user name");
        }
        if (!Server.accounts.containsKey(username)) {
            throw new HyphenateException(204, "user not found: " + username);
        }
    }

    /** The current user accepts requester's request: both become contacts, the requester is told. */
    private void befriend(String requester) {
        String me = EMClient.getInstance().getCurrentUser();
        Server.contacts(me).add(requester);
        Server.contacts(requester).add(me);
        Server.post(requester, () -> tell(l -> l.onFriendRequestAccepted(me)));
    }

    private void tell(Consumer<EMContactListener> event) {
        EMContactListener listener = this.listener;
        if (listener != null) {
            event.accept(listener);
        }
    }
}
