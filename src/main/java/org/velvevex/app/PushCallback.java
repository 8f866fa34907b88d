package org.velvevex.app;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.function.Consumer;

/**
 * Hands a push token to Push, or a decrypted result to a CallActivity consumer.
 */
public final class PushCallback implements Async.Done, OnSuccessListener {
    /**
     * onSuccess needs target to be a Context and done needs a Consumer. An instance only works for the
     * callback that matches its target.
     */
    public final Object target;

    public PushCallback(Object target) {
        this.target = target;
    }

    @Override public void onSuccess(Object token) {
        Push.saveTokenAndUpload((Context) this.target, (String) token);
    }

    @Override public void done(Object result, Exception error) {
        CallActivity.deliverDecrypted((Consumer) this.target, (String) result, error);
    }

}
