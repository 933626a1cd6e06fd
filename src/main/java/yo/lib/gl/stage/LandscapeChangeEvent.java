/*
 * Event of type landscape-change that carries the landscape being replaced and the one replacing
 * it.
 */
package yo.lib.gl.stage;

import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

/**
 * Landscape change event.
 * 
 */
public class LandscapeChangeEvent extends Event {
	public Landscape newLandscape;
	public Landscape oldLandscape;

	public LandscapeChangeEvent() {
		super("landscape-change");
	}

}
