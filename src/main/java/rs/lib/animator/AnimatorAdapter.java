package rs.lib.animator;

/**
 * A listener that ignores what it does not override.
 */
public class AnimatorAdapter implements Animator.Listener {
    /**
     * The bodies are empty, so a subclass overrides only the callbacks it needs.
     */
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }
}
