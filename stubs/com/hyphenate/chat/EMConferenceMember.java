// Stand-in for the Hyphenate SDK's EMConferenceMember: a user in a conference.
package com.hyphenate.chat;

public class EMConferenceMember {
    public final String memberName;

    EMConferenceMember(String memberName) {
        this.memberName = memberName;
    }
}
