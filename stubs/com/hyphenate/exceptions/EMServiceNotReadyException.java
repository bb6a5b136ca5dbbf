// Stand-in for the Hyphenate SDK's EMServiceNotReadyException: a call could not be placed.
package com.hyphenate.exceptions;

public class EMServiceNotReadyException extends HyphenateException {
    public EMServiceNotReadyException(int errorCode, String message) {
        super(errorCode, message);
    }
}
