/*
 * Produces a value that wanders around a base value: while playing, each timer tick moves it from
 * the start of the current leg toward a random target in [base - lo radius, base + hi radius]. The
 * distance moved is the functor applied to the seconds since the leg began, and on overshoot the
 * value snaps to the target and a new leg starts there. Each move dispatches onChange. Stopping or
 * changing a parameter sets myLastValue to NaN, so the next tick starts a fresh leg from the base
 * value.
 */
package yo.lib.gl.stage.util;

import java.util.Date;

import android.os.SystemClock;

import lib.core.AppLog;
import rs.lib.mp.event.Signal;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

public class DynamicWindSpeedGenerator {
	private float myLastValue;
	private Date myLastTime;
	
	private float myNextValue;
	
	private boolean myIsPlay;
	
	private EventListener interpolationTick = new EventListener<Event>() {
		public void onEvent(Event event) {
			
			if (myIsDebug) {
				debugInterpolationTick();
				return;
			}

			// NaN means no leg is in progress; this tick only starts one from the base value and
			// dispatches nothing.
			if (Float.isNaN(myLastValue)) {
				startInterpolation(myBaseValue);
				return;
			}
			
			if (myLastTime == null) {
				throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
			}
			
			Date now = new Date(SystemClock.uptimeMillis());
			// Seconds on the clock its timer ticks by since the current leg started, so the motion
			// does not depend on tick rate.
			long mss = now.getTime() - myLastTime.getTime();
			float elapsed = (float)mss / 1000f;
			
			float displacement = myInterpolationFunctor.f(elapsed);
			
			// The functor gives a magnitude, and its sign follows the direction from the start
			// value to the target.
			boolean isDisp = myNextValue - myLastValue < 0; 
			if (isDisp) {
				displacement = -displacement;
			}
			
			myValue = myLastValue + displacement;
			
			// For example, start 3, target 4 and displacement 1.2: 1.2 exceeds 1, so the value
			// becomes 4 and a new leg starts from 4.
			boolean finish = Math.abs(displacement) > Math.abs(myNextValue - myLastValue);
			if (finish) {
				myValue = myNextValue;
				dispatchValueChange();
				
				startInterpolation(myValue);
			} else {
				dispatchValueChange();
			}
		}
	};
	
	
	/**
	 * Displacement formula according to interpolation algorithms
	 */
	public static abstract class InterpolationFunctor {
		public float v;
		public float a;
		
		public InterpolationFunctor(float velocity, float acceleration) {
			this.v = velocity;
			this.a = acceleration;
		}
		
		abstract public float f(float t);
	}
	
	public static class SimpleInterpolationFunctor extends InterpolationFunctor {

		public SimpleInterpolationFunctor(float velocity, float acceleration) {
			super(velocity, acceleration);
		}

		@Override
		public float f(float t) {
			// With v 1, a 5 and t 0.5, this gives 0.5 + 0.625 = 1.125.
			return v * t + a * t * t / 2;
		}
		
	}
	
	
	private InterpolationFunctor myInterpolationFunctor;
	
	private float myBaseValue;
	
	// hi differential
	private float myHiRaduis;
	// lo differential
	private float myLoRadius;
	
	private float getMin() {
		return myBaseValue - myLoRadius;
	}

	private float getMax() {
		return myBaseValue + myHiRaduis;
	}
	
	private float myFps; // frames per second
	
	public Signal onChange;
	
	private float myValue;
	
	private Timer myTimer;
	
	private boolean myIsDebug = false;
	
	private float myDebugDv = 0.05f;
	
	
	public DynamicWindSpeedGenerator() {
		
		myBaseValue = 0f;
		myHiRaduis = 0f;
		myLoRadius = 0f;
		myValue = myBaseValue;
		myIsPlay = false;
		
		myLastValue = Float.NaN;
		myLastTime = null;
		
		myFps = 25f;
		
		onChange = new Signal();
		
		myInterpolationFunctor = new SimpleInterpolationFunctor(1f, 5f);
		
		setRadius(2);
		
		// 40 ms matches the default of 25 fps; setFps replaces it with 1000/fps, scaled the same
		// way.
		myTimer = new Timer((long)(AppLog.timeScale * 40f));
	    
	    myTimer.onTick.addListener(interpolationTick);
	}
	
	
	private void debugInterpolationTick() {
		// Steps by 0.05, reversing direction when the next value's magnitude would exceed 10.
		if (Math.abs(myValue + myDebugDv) > 10) {
			myDebugDv = -myDebugDv;
		}

		myValue += myDebugDv;
		dispatchValueChange();
	}
	
	
	private void dispatchValueChange() {
		onChange.dispatch(null);
	}
	
	
	private void startInterpolation(float baseVelocity) {
		myLastValue = baseVelocity;
		myLastTime = new Date(SystemClock.uptimeMillis());
		
		// The target is uniform in [min, max); with zero radii it equals the base value.
		myNextValue = (float)(getMin() + Math.random() * (getMax() - getMin()));
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean play) {
		if (myIsPlay == play) return;
		
		myIsPlay = play;
		
		validateTimer();
	}
	
	private void validateDelay() {
		// At 5 fps the delay is 200 ms times the time scale, and it is never negative.
		long delay = (long)Math.max(0, (1000f / myFps) * AppLog.timeScale);
		myTimer.setDelay(delay);
	}
	
	private void validateTimer() {
		boolean isStart = myTimer.isRunning();
		boolean needStart = myIsPlay;
		
		// Acts only when the timer's running state differs from play, and ends the current leg on
		// stop.
		if (isStart == needStart) return;
		
		if (needStart) {
			myTimer.start();
		} else {
			myTimer.stop();
		}
		
		if (!needStart) {
			invalidateInterpolation();
		}
	}
	
	private void invalidateInterpolation() {
		myLastValue = Float.NaN;
	}
	
	public void setRadius(float r) {
		if (myHiRaduis == r && myLoRadius == r) return;
		
		myHiRaduis = r;
		myLoRadius = r;
		
		invalidateInterpolation();
	}
	
	public void setHiRadius(float val) {
		if (myHiRaduis == val) return;
		
		myHiRaduis = val;
		
		invalidateInterpolation();
	}
	
	public void setLoRadius(float val) {
		if (myLoRadius == val) return;
		
		myLoRadius = val;
		
		invalidateInterpolation();
	}
	
	public float getValue() {
		return myValue;
	}
	
	public void setBaseValue(float v) {
		// A NaN is logged and ignored, so the previous base value is kept.
		if (Float.isNaN(v)) {
			AppLog.e("v is NaN");
			return;
		}
		
		if (myBaseValue == v) return;
		
		myBaseValue = v;
		
		myValue = myBaseValue;
		
		invalidateInterpolation();
	}
	
	public float getBaseValue() {
		return myBaseValue;
	}
	
	public void setFps(float v) {
		if (myFps == v) return;
		
		myFps = v;
		
		validateDelay();
		
		
		invalidateInterpolation();
	}
	
	public void setInterpolationFunctor(InterpolationFunctor functor) {
		myInterpolationFunctor = functor;
	}
	
	/**
	 * Detaches the tick listener and stops the timer; onChange listeners are left attached.
	 */
	public void dispose() {
		myTimer.onTick.removeListener(interpolationTick);
		
		myTimer.stop();
	}
	
	
}
