package io.github.jalvelio.prismlock;

final class FrameTimeline {
    private FrameTimeline() {}

    /**
     * Frame centres sit at index + 0.5. For example, frame 2.8 with 10 frames gives floor(2.3) =
     * 2, clamped to 0..9.
     */
    static int index(double frame, int frames) {
        return Math.min(frames - 1, Math.max(0, (int) Math.floor(frame - 0.5)));
    }

    /**
     * Weight of the next frame: frame 2.8 at index 2 gives 0.3. The last frame has no successor,
     * so it gives 0.
     */
    static float blend(double frame, int index, int frames) {
        if (index >= frames - 1) return 0f;
        return (float) Math.max(0, Math.min(1, frame - index - 0.5));
    }
}
