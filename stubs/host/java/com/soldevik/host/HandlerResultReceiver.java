package com.soldevik.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's ResultReceiver delivery under Robolectric (stubs/, registered in
 * robolectric.properties): as on a device, a result sent from any thread reaches onReceiveResult
 * through the receiver's handler. Robolectric's own shadow calls it on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        Runnable delivery = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler == null) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }
}
