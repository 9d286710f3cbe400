// Replacement for the dabase library's result callback (com.kmfrog.dabase.data.DataCallback):
// onSuccess gets the result, onFailure a transport error, onAppError an error the server reported.
package com.kmfrog.dabase.data;

import com.kmfrog.dabase.exception.AppException;

public abstract class DataCallback<T> {
    public abstract void onSuccess(T data);

    public void onFailure(Throwable throwable) {
    }

    public void onAppError(AppException error) {
    }
}
