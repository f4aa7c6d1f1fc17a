/*
 * Stand-in for the Lottie library inside the Samsung biometrics settings app (the host program the
 * module runs in): the property that the module looks up.
 */
package com.airbnb.lottie;

public interface LottieProperty {
    Object COLOR_FILTER = new Object();
}
