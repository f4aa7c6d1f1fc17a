/*
 * Stand-in for the Samsung biometrics settings app, the host program the module runs in: the
 * keyguard window chooses its touch animation once, while none is chosen.
 */
package com.samsung.android.biometrics.app.setting.fingerprint;

public class UdfpsKeyguardSensorWindow {
    private final String animationType;
    String mCurrentAnimationType;

    public UdfpsKeyguardSensorWindow(String animationType) {
        this.animationType = animationType;
    }

    /** Each choice is a new object, so a caller can tell a new choice from a kept one. */
    public void setAnimationTypeIfNeeded() {
        if (mCurrentAnimationType == null) mCurrentAnimationType = new String(animationType);
    }

    public String getCurrentAnimationType() {
        return mCurrentAnimationType;
    }
}
