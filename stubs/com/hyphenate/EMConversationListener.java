// Stand-in for the Hyphenate SDK's EMConversationListener (the method name's spelling is the SDK's).
package com.hyphenate;

public interface EMConversationListener {
    void onCoversationUpdate();
}
