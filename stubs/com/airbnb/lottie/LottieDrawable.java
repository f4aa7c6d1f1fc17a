/*
 * Stand-in for the Lottie library inside the Samsung biometrics settings app (the host program the
 * module runs in): keeps the value callback set for each property.
 */
package com.airbnb.lottie;

import java.util.HashMap;
import java.util.Map;

public class LottieDrawable {
    private final Map<Object, Object> callbacks = new HashMap<>();

    public void addValueCallback(Object keyPath, Object property, Object callback) {
        callbacks.put(property, callback);
    }

    public Object getValueCallback(Object property) {
        return callbacks.get(property);
    }
}
