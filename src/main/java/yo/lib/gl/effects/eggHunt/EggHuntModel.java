package yo.lib.gl.effects.eggHunt;

/**
 * The state of an egg hunt on the stage; no landscape holds eggs yet.
 */
public class EggHuntModel {
}
