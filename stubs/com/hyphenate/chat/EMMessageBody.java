// Stand-in for the Hyphenate SDK's message body supertype.
package com.hyphenate.chat;

public abstract class EMMessageBody {
    /** The body of the copy a recipient gets; only bodies with attachments differ per user. */
    EMMessageBody copyFor(String user, String msgId) {
        return this;
    }
}
