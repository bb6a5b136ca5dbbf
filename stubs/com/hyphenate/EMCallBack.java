// Stand-in for the Hyphenate SDK's EMCallBack: the outcome of an operation without a value.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
