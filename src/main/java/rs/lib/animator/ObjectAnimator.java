package rs.lib.animator;

import java.lang.reflect.Method;

import lib.core.AppLog;

/**
 * Moves a float property of an object, through its getter and setter (setX and getX for "x"),
 * from where it is at start to the target value, easing in and out. Durations are scaled by
 * AppLog.timeScale.
 */
public class ObjectAnimator extends Animator {
    private final Object target;
    private final Method getter;
    private final Method setter;
    private long duration = 300;
    private float from;
    private float to;

    private ObjectAnimator(Object target, String property) {
        this.target = target;
        // The property "alpha" looks up getAlpha() and setAlpha(float).
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            // getMethod finds public methods only, inherited ones included.
            getter = target.getClass().getMethod("get" + suffix);
            setter = target.getClass().getMethod("set" + suffix, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No float property " + property + " on " + target.getClass(), e);
        }
        // Until a target value is set, the target is the current value, so starting moves nothing.
        to = get();
    }

    public static ObjectAnimator ofFloat(Object target, String property) {
        return new ObjectAnimator(target, property);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTargetValue(float value) {
        to = value;
    }

    /**
     * The value to move to; with several, the last one.
     */
    public void setFloatValues(float... values) {
        to = values[values.length - 1];
    }

    @Override
    protected void doStart() {
        // The start value is read at start(), so a change made after construction is respected.
        from = get();
    }

    @Override
    protected void doStep(long elapsedMs) {
        // With timeScale 2, a 300 ms animation takes 600 ms; a scaled duration of zero or less
        // jumps to the end.
        float scaled = duration * AppLog.timeScale;
        float t = scaled <= 0 ? 1 : Math.min(1, elapsedMs / scaled);
        // Cosine ease: t = 0.5 gives 0.5, and t = 0.25 gives about 0.146.
        float eased = (float) (1 - Math.cos(t * Math.PI)) / 2;
        set(from + (to - from) * eased);
        // This finish() is what stops the stepping; end() relies on it through its large time.
        if (t >= 1) {
            finish();
        }
    }

    private float get() {
        try {
            return ((Number) getter.invoke(target)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(float value) {
        try {
            setter.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
