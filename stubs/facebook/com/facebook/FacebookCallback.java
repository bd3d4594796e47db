// Stand-in for the Facebook SDK's FacebookCallback: how a Facebook dialog or log-in reports back.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
