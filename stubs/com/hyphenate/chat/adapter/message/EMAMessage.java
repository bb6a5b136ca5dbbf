// Stand-in for the Hyphenate SDK's native message adapter (EMAMessage); the module names only its
// chat types.
package com.hyphenate.chat.adapter.message;

public class EMAMessage {
    public enum EMAChatType {
        SINGLE, GROUP, CHATROOM
    }
}
