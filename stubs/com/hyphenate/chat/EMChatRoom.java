// Stand-in for the Hyphenate SDK's EMChatRoom: a chat room on the in-memory server, opened by the
// first user who joins it, who owns it.
package com.hyphenate.chat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EMChatRoom {
    final String id;
    final String owner;
    final Set<String> members = ConcurrentHashMap.newKeySet();

    EMChatRoom(String id, String owner) {
        this.id = id;
        this.owner = owner;
    }
}
