// Stand-in for the Hyphenate SDK's chat-room manager: joining, leaving and destroying chat rooms on
// the in-memory server. Room messages reach every member (see EMChatManager.sendMessage).
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

public class EMChatRoomManager {
    EMChatRoomManager() {
    }

    /** The first user to join an id opens the room and owns it. */
    public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callback) {
        Server.call(callback, () -> {
            String me = Server.me();
            if (TextUtils.isEmpty(roomId)) {
                throw new HyphenateException(700, "invalid chat room id");
            }
            EMChatRoom room = Server.rooms.computeIfAbsent(roomId, id -> new EMChatRoom(id, me));
            room.members.add(me);
            return room;
        });
    }

    public void leaveChatRoom(String roomId) {
        String me = EMClient.getInstance().getCurrentUser();
        EMChatRoom room = roomId == null ? null : Server.rooms.get(roomId);
        if (me != null && room != null) {
            room.members.remove(me);
        }
    }

    public void destroyChatRoom(String roomId) throws HyphenateException {
        String me = Server.me();
        EMChatRoom room = roomId == null ? null : Server.rooms.get(roomId);
        if (room == null) {
            throw new HyphenateException(700, "no chat room " + roomId);
        }
        if (!me.equals(room.owner)) {
            throw new HyphenateException(703, "only the owner can destroy chat room " + roomId);
        }
        Server.rooms.remove(roomId);
    }
}
