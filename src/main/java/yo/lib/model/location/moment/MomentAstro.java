package yo.lib.model.location.moment;

/**
 * The sky part of a moment model; the stage's sky reads it.
 */
public final class MomentAstro {
}
