/*
 * Handler that forwards each message to a listener it holds only weakly, so queued messages do not
 * keep the listener alive; once the listener is collected, messages are dropped. It is
 * Serializable so it can be passed in intent extras.
 */
package com.example.xuyueqing.infohiding.utils;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class WeakHandler<T extends WeakHandler.MessageListener> extends Handler implements Serializable {

    private WeakReference<T> ref;

    public WeakHandler(T t){
        this.ref = new WeakReference<T>(t);
    }

    public T getTarget(){
        return this.ref.get();
    }

    public interface MessageListener{
        void onMessage(Message msg);
    }

    @Override
    public void handleMessage(Message msg) {
        T t = getTarget();
        if(t != null){
            t.onMessage(msg);
        }
    }
}
