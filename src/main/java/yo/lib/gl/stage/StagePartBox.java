/*
 * Base UI container for stage parts, which reach the stage model and sound manager through their
 * YoStage. It subscribes to the model's onChange only while its content is visible and
 * unsubscribes when hidden. Each change is forwarded to doStageChange, which subclasses override.
 */
package yo.lib.gl.stage;

import platform.core.sound.SoundManager;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends UiContainer {
	protected YoStage yostage;

	public StagePartBox(YoStage yostage) {
		super();
		this.yostage = yostage;
	}

	private final EventListener<Event> onStageModelChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			doStageChange(event);
		}
	};

	public final YoStageModel getModel() {
		return yostage.getModel();
	}

	public final SoundManager getSoundManager() {
		return this.getModel().soundManager;
	}

	@Override
	public boolean isContentVisible() {
		return super.isContentVisible();
	}

	@Override
	protected void setContentVisible(boolean value) {
		// The early return keeps subscribe and unsubscribe paired, so the listener is never added
		// twice.
		if (super.isContentVisible() == value) return;
		super.setContentVisible(value);
		if (!value) {
			getModel().onChange.unsubscribe(onStageModelChange);
			return;
		}
		getModel().onChange.subscribe(onStageModelChange);

	}

	/**
	 * Override in subclass
	 */
	protected void doStageChange(Event event) {
	}

}
