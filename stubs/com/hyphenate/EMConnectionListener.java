// Stand-in for the Hyphenate SDK's EMConnectionListener: told when the client logs in and out.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
