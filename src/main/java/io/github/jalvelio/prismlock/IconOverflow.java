/*
 * Lets a custom icon draw past its usual bounds by turning off clipping on a Lottie view and on
 * every ancestor ViewGroup, and puts the saved settings back later. VIEWS holds each icon's
 * original state. PARENTS holds each ancestor's original flags with a user count, so an ancestor
 * is restored only when the last icon using it is restored. Both maps have weak keys and are not
 * synchronized.
 */
package io.github.jalvelio.prismlock;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class IconOverflow {
    private static final Map<View, State> VIEWS = new WeakHashMap<>();
    private static final Map<ViewGroup, ParentState> PARENTS = new WeakHashMap<>();

    private IconOverflow() {}

    static void allow(Object iconView) {
        // A view that is already recorded is skipped, so repeated calls neither count parents
        // twice nor overwrite the saved originals.
        if (!(iconView instanceof View view) || VIEWS.containsKey(view)) return;
        try {
            // Both methods are looked up before anything changes, so a view without them throws
            // and is left untouched.
            Method getComposition = iconView.getClass().getMethod("getClipToCompositionBounds");
            Method setComposition = iconView.getClass().getMethod(
                    "setClipToCompositionBounds", boolean.class);
            State state = new State((Boolean) getComposition.invoke(iconView),
                    view.getClipToOutline(), view.getClipBounds());
            setComposition.invoke(iconView, false);
            view.setClipToOutline(false);
            view.setClipBounds(null);
            // Walks up until the parent is no longer a ViewGroup, recording each ancestor's
            // original flags only the first time any icon uses it.
            for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
                ViewGroup group = (ViewGroup) parent;
                ParentState parentState = PARENTS.get(group);
                if (parentState == null) {
                    parentState = new ParentState(group.getClipChildren(), group.getClipToPadding());
                    PARENTS.put(group, parentState);
                }
                parentState.users++;
                group.setClipChildren(false);
                group.setClipToPadding(false);
                state.parents.add(new WeakReference<>(group));
            }
            VIEWS.put(view, state);
        } catch (ReflectiveOperationException ignored) {
            // Not the Lottie view expected by this patch.
        }
    }

    static void restore(Object iconView) {
        if (!(iconView instanceof View view)) return;
        // Views never passed to allow have no state, so restore does nothing for them.
        State state = VIEWS.remove(view);
        if (state == null) return;
        try {
            iconView.getClass().getMethod("setClipToCompositionBounds", boolean.class)
                    .invoke(iconView, state.composition);
        } catch (ReflectiveOperationException ignored) {
            // Keep clip restoration below even if the Lottie method disappeared.
        }
        view.setClipToOutline(state.outline);
        view.setClipBounds(state.bounds);
        // Example: two icons share a parent, so users is 2. The first restore drops it to 1 and
        // leaves clipping off; the second drops it to 0, restores the saved flags and forgets the
        // parent.
        for (WeakReference<ViewGroup> reference : state.parents) {
            ViewGroup group = reference.get();
            ParentState parentState = PARENTS.get(group);
            // A parent that has been collected reads as null and has no entry, so it is skipped.
            if (parentState == null || --parentState.users != 0) continue;
            group.setClipChildren(parentState.children);
            group.setClipToPadding(parentState.padding);
            PARENTS.remove(group);
        }
    }

    /**
     * The original composition clipping, outline clipping and clip bounds of one icon view, plus
     * the ancestors whose clipping it changed.
     */
    private static final class State {
        final boolean composition;
        final boolean outline;
        final Rect bounds;
        final List<WeakReference<ViewGroup>> parents = new ArrayList<>();

        State(boolean composition, boolean outline, Rect bounds) {
            this.composition = composition;
            this.outline = outline;
            this.bounds = bounds;
        }
    }

    /**
     * An ancestor's original clipChildren and clipToPadding, and how many allowed icons currently
     * rely on it staying unclipped.
     */
    private static final class ParentState {
        final boolean children;
        final boolean padding;
        int users;

        ParentState(boolean children, boolean padding) {
            this.children = children;
            this.padding = padding;
        }
    }
}
