// Stand-in for the Hyphenate SDK's EMStreamStatistics: media statistics of a conference stream.
// The stand-in measures no media; the type only completes EMConferenceListener.
package com.hyphenate.chat;

public class EMStreamStatistics {
    private EMStreamStatistics() {
    }
}
