/*
 * Keeps one current landscape inside a dedicated child container and falls back to a lazily
 * created stub SkyLandscape when none is given. setLandscape swaps landscapes: it sizes, attaches
 * and plays the new one, may animate a short zoom-in, then dispatches a LandscapeChangeEvent.
 * doLayout centers a short landscape vertically, passes on the parallax rotation and clips to the
 * overlap of stage and landscape. Play state, visibility and disposal are forwarded to the model
 * and the current landscape. init throws unless the texture controller's sky atlas is already
 * loaded.
 */
package yo.lib.gl.stage;

import android.content.Context;

import lib.core.AppLog;
import rs.lib.gl.GlRenderer;
import rs.lib.mp.event.EventDispatcher;
import platform.core.sound.SoundManager;
import platform.core.sound.SoundPool;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.text.FontStyle;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * Stage that hosts the landscape.
 * Owns the stage model, the texture controller and the sound pool, and serves as a container of the landscape.
 */
public final class YoStage extends UiContainer {
	private YoStageModel myModel;
	private YoStageTextureController myTextureController;

	/**
	 * Activity context is a place to reference Android specific objects.
	 */
	public Context activityContext;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	public boolean landscapePreview;

	private SoundPool mySoundPool;

	private GlRenderer myRenderer;
	private UiContainer myLandscapeContainer;
	public EventDispatcher<Event> onLandscapeChange = new EventDispatcher<Event>();
	private Landscape myLandscape;
	private SkyLandscape myStubLandscape;

	private boolean myIsParallaxEnabled = false;


	/**
	 * Cached so doLayout can reapply it once a landscape has a nonzero width.
	 */
	private Point myParallaxRotation = new Point(0, 0);

	public int myHudDisclosureY = 0;

	/**
	 * The sound pool is created only when a sound manager is given, so getSoundPool can return
	 * null.
	 */
	public YoStage(MomentModel momentModel, GlRenderer renderer, SoundManager soundManager) {
		this.setStage(renderer.stage);
		myModel = new YoStageModel(momentModel, soundManager);
		myRenderer = renderer;
		myTextureController = new YoStageTextureController(renderer);
		myLandscapeContainer = new UiContainer();
		this.addChild(myLandscapeContainer);

		if (soundManager != null) {
			mySoundPool = new SoundPool(soundManager);
		}
	}


	/**
	 * Passes the stage parallax rotation to the landscape view, unless the view animates parallax itself.
	 */
	private void reflectScrollAndParallaxToLandscape() {
		// A zero width means the landscape is not sized yet; doLayout calls this again after
		// sizing it.
		if (myLandscape == null || myLandscape.getWidth() == 0) return;
		LandscapeView view = myLandscape.getView();
		if (view.isOwnParallaxAnimation()) return;
		view.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);

	}

	public void closeLandscape() {
		setLandscape(null);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The ticker is disabled before the landscape is detached and disposed.
		getStageModel().ticker.setEnabled(false);
		Landscape landscape = myLandscape;
		if (landscape != null) {
			landscape.detach();
			landscape.dispose();
			myLandscape = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		myModel.setPlay(value);
		if (myLandscape == null) return;
		myLandscape.setPlay(value);
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value) this.invalidate();
	}

	@Override
	public final void doDispose() {
		myModel.dispose();
		myModel = null;

		// The field is null here if doBeforeChildrenDispose has already disposed and cleared it.
		Container landscapeContainer = myLandscape;
		if (landscapeContainer != null) {
			landscapeContainer.dispose();
		}
		myTextureController.dispose();
		myTextureController = null;
		myRenderer = null;
		if (mySoundPool != null) {
			mySoundPool.dispose();
			mySoundPool = null;
		}
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		if (myLandscape == null) return;
		if (!isContentVisible()) return;

		float width = this.getWidth();
		float height = this.getHeight();
		// While the stage size is NaN the viewport is left alone, but positioning and clipping
		// still run.
		if (!Float.isNaN(width) && !Float.isNaN(height)) {
			myLandscape.setViewport((int) width, (int) height);
			myLandscape.apply();
		}
		// Stage height 800 with a landscape height of 600 gives y = 400 − 300 = 100, centering it.
		boolean landscapeIsShort = myLandscape.getHeight() < this.getHeight();
		if (landscapeIsShort) {
			myLandscape.setY(this.getHeight() / 2 - myLandscape.getHeight() / 2);
		} else {
			myLandscape.setY(0);
		}
		reflectScrollAndParallaxToLandscape();
		Rectangle viewRect = new Rectangle(0, 0, this.getWidth(), this.getHeight());
		Rectangle landscapeViewRect = new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight());
		// The clip is the overlap of stage and landscape; in the example above it is (0, 100,
		// width, 600) when the widths match.
		viewRect = viewRect.intersect(landscapeViewRect);
		this.setClipRect(viewRect);
	}

	public rs.lib.mp.ui.style.Theme getUiManager() {
		return getStage().getUiManager();
	}

	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}

	public Landscape getLandscape() {
		return this.myLandscape;
	}

	public DisplayObject getLandscapeContainer() {
		return myLandscapeContainer;
	}

	public YoStageModel getModel() {
		return myModel;
	}


	public GlRenderer getRenderer() {
		return myRenderer;
	}

	public SoundPool getSoundPool() {
		return mySoundPool;
	}

	public YoStageModel getStageModel() {
		return myModel;
	}

	public YoStageTextureController getTextureController() {
		return myTextureController;
	}

	public void init() {
		if (myTextureController.skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null");
		}
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	/**
	 * Returns common singleton for empty landscapes.
	 */
	public SkyLandscape requestStubLandscape() {
		if (myStubLandscape == null) {
			myStubLandscape = new SkyLandscape(this);
		}
		return myStubLandscape;
	}

	public void setHudDisclosureY(int y) {
		myHudDisclosureY = y;

	}

	public void setLandscape(Landscape landscape) {
		SkyLandscape stubLandscape = requestStubLandscape();
		// A null argument selects the stub, and passing the current landscape returns early, so no
		// event is dispatched.
		if (landscape == null) landscape = stubLandscape;
		if (myLandscape == landscape) return;
		// Missing info is only logged; the swap continues with it.
		if (landscape.info == null) AppLog.error("YoStage.setLandscape(), landscape.info is null", "landscape=" + landscape);
		Landscape previousLandscape = myLandscape;
		if (previousLandscape != null) {
			// the stub landscape is reused, so it is never disposed
			if (previousLandscape == stubLandscape) {
				stubLandscape.detach();
				myLandscapeContainer.removeChild(myLandscape);
			} else {
				previousLandscape.detach();
				myLandscapeContainer.removeChild(myLandscape);
				myLandscape.dispose();
			}
		}

		float width = this.getWidth();
		float height = this.getHeight();
		if (!Float.isNaN(width) && !Float.isNaN(height)) {
			landscape.setViewport((int) width, (int) height);
		}

		LandscapeChangeEvent e = new LandscapeChangeEvent();
		// myLandscape still refers to the previous landscape here, because removeChild does not
		// clear the field.
		e.oldLandscape = myLandscape;
		e.newLandscape = landscape;

		myLandscape = landscape;
		myLandscapeContainer.addChild(myLandscape);
		myLandscape.attach(landscape.info);
		// The new landscape takes over the stage's current play state.
		myLandscape.setPlay(isContentPlay());
		// A visible stage is invalidated and applied so the new landscape is laid out before its
		// transform is read below.
		if (this.isContentVisible()) {
			this.invalidate();
			this.apply();
		}
		LandscapeView view = myLandscape.getView();
		// Intro zoom: the view starts at 1.05 times its current scale and animates back to it, so
		// scale 1.2 starts at 1.26; this is skipped on low-performance renderers or when the view
		// is not ready or has no default transform.
		if (!myRenderer.isLowPerformance() && view.isReadyToTransform() && view.defaultTransform != null) {
			LandscapeTransform finalTransform = view.getTransform();
			LandscapeTransform baseTransform = new LandscapeTransform(finalTransform);
			LandscapeTransform initialTransform = new LandscapeTransform(baseTransform);
			initialTransform.scale *= 1.05f;
			view.assignTransform(initialTransform);
			view.animateTransform(baseTransform, 0.000625f);
		}
		// opened and the change event come last, after attach, layout and the transform setup.
		landscape.opened();
		onLandscapeChange.dispatch(e);
	}

	public void setParallaxEnabled(boolean isEnabled) {
		if (myIsParallaxEnabled == isEnabled) return;
		myIsParallaxEnabled = isEnabled;
		Landscape landscape = myLandscape;
		if (landscape != null) {
			// Toggling only invalidates the landscape; rotation values are passed on separately by
			// setParallaxRotation.
			landscape.invalidate();
		}
	}

	public void setParallaxRotation(float x, float y) {
		if (myParallaxRotation.x == x && myParallaxRotation.y == y) return;
		myParallaxRotation.x = x;
		myParallaxRotation.y = y;
		reflectScrollAndParallaxToLandscape();
	}

	public void setStubLandscape() {
		setLandscape(null);
	}
}
