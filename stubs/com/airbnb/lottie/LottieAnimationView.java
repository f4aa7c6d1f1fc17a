/*
 * Stand-in for the Lottie library inside the Samsung biometrics settings app (the host program the
 * module runs in): a view that keeps the animation it is given, by asset name or as a parsed
 * composition with its cache key. It draws nothing.
 */
package com.airbnb.lottie;

import android.content.Context;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LottieAnimationView extends View {
    private final LottieDrawable lottieDrawable = new LottieDrawable();
    private boolean clipToCompositionBounds = true;
    private String animationName;
    private JSONObject composition;
    private String cacheKey;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public void setAnimation(String assetName) {
        animationName = assetName;
        composition = null;
        cacheKey = null;
    }

    public void setAnimation(InputStream stream, String cacheKey) {
        try (InputStream input = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            composition = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException | JSONException failure) {
            throw new IllegalStateException("Unable to parse composition", failure);
        }
        animationName = null;
        this.cacheKey = cacheKey;
    }

    public boolean getClipToCompositionBounds() {
        return clipToCompositionBounds;
    }

    public void setClipToCompositionBounds(boolean clip) {
        clipToCompositionBounds = clip;
    }

    public LottieDrawable getDrawable() {
        return lottieDrawable;
    }

    public String getAnimationName() {
        return animationName;
    }

    public JSONObject getComposition() {
        return composition;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
