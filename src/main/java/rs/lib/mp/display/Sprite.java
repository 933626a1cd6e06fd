package rs.lib.mp.display;

/**
 * A container that stands for one picture or symbol built from its children.
 */
public class Sprite extends Container {
}
