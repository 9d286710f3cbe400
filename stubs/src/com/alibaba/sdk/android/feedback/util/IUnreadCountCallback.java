// Stand-in for the Alibaba feedback SDK's unread-count callback
// (com.alibaba.sdk.android.feedback.util.IUnreadCountCallback).
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {
    void onError(int code, String error);

    void onSuccess(int count);
}
