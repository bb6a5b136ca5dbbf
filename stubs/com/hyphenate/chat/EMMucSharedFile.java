// Stand-in for the Hyphenate SDK's EMMucSharedFile: a file shared in a group. The stand-in has no
// shared files; the type only completes EMGroupChangeListener.
package com.hyphenate.chat;

public class EMMucSharedFile {
    private EMMucSharedFile() {
    }
}
