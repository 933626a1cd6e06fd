/*
 * Drives a wind-sock movie clip from a wind speed. setWindSpeed configures a
 * DynamicWindSpeedGenerator's base value, radius and interpolation, and each change event from the
 * generator runs reflectWind, which rotates the clip and sets the player's frame rate. The
 * constructor puts the clip in place of any existing child named sock_mc at the same index. Clip
 * playback follows the generator's play flag through validateSockPlay. dispose unsubscribes from
 * the generator before disposing it and the player.
 */
package yo.lib.gl.effects.windSock;

import lib.core.AppLog;
import rs.lib.mp.display.MovieClip;

import rs.lib.gl.ui.MovieClipPlayer;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    private MovieClip mySockMc;
    private MovieClipPlayer myPlayer;
    private float myWindSpeed = 0.0f;
    private DynamicWindSpeedGenerator myWindGenerator;
    private EventListener<Event> onWindGeneratorChange = (e) -> {
        this.reflectWind();
    };

    public WindSock(Container container, MovieClip sockMc) {
        mySockMc = sockMc;
        myWindGenerator = new DynamicWindSpeedGenerator();
        myWindGenerator.setFps(25.0f);
        myWindGenerator.onChange.add(onWindGeneratorChange);
        DisplayObject old = container.getChildByNameOrNull("sock_mc");
        if (old != null) {
            int index = container.getChildren().indexOf(old);
            container.removeChild(old);
            container.addChildAt(mySockMc, index);
            mySockMc.name = "sock_mc";
        }
        if (mySockMc != null) mySockMc.stop();
        myPlayer = new MovieClipPlayer(sockMc);
        myPlayer.setLoop(true);
        // Starting rate of 20 fps scaled by the speed factor; reflectWind replaces it whenever its
        // mapped speed is nonzero.
        myPlayer.setFps((int) (20 / AppLog.speedFactor));
        this.updateWindGenerator();
        this.reflectWind();
        this.validateSockPlay();
    }

    private void reflectWind() {
        float windSpeed = myWindGenerator.getValue();
        // The tilt grows with the square of the speed and is capped at 90 degrees; speed 5 gives
        // 25 × 1.7 = 42.5 degrees, and above about 7.3 the cap holds.
        float angle = Math.min(90, windSpeed * windSpeed * 1.7f);
        float sign = windSpeed < 0 ? -angle : angle;
        // Rotation is 90 minus the signed tilt, in radians: speed 5 gives 47.5 degrees, speed −5
        // gives 132.5 degrees, and a capped positive speed gives 0.
        mySockMc.setRotation((float) ((90 - sign) * Math.PI / 180));
        int playSpeed = (int) MathUtil.mapRange(Math.abs(windSpeed), 2, 12, 0, 100);
        // A mapped speed of 0 leaves the previous frame rate in place.
        if (playSpeed != 0) myPlayer.setFps((int) (playSpeed / AppLog.speedFactor));
        this.validateSockPlay();
    }

    private void updateWindGenerator() {
        DynamicWindSpeedGenerator windSpeedGenerator = myWindGenerator;
        float windSpeed = myWindSpeed;
        float windSpeedAbs = Math.abs(windSpeed);
        windSpeedGenerator.setBaseValue(windSpeed);
        // Radius and interpolation depend only on the absolute speed; speed 10 or −10 gives radius
        // 2, windDelta 1.5 and a functor of (0.375, 1.5).
        windSpeedGenerator.setRadius((float) (windSpeedAbs / 5));
        float windDelta = Math.abs((5 + windSpeedAbs) / 10);
        windSpeedGenerator.setInterpolationFunctor(
                new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(
                        windDelta / 4,
                        windDelta
                )
        );
    }

    private void validateSockPlay() {
        boolean isPlay = myWindGenerator.isPlay();
        myPlayer.setPlay(isPlay);
    }

    public void dispose() {
        myWindGenerator.onChange.remove(onWindGeneratorChange);
        myWindGenerator.dispose();
        myPlayer.dispose();
    }

    public void setPlay(boolean value) {
        myWindGenerator.setPlay(value);
        this.validateSockPlay();
    }

    public void setWindSpeed(float speed) {
        // NaN has to be caught first, because NaN never equals the stored speed and would
        // otherwise be stored.
        if (Float.isNaN(speed)) {
            AppLog.warning("Smoke.setWindSpeed(), windSpeed is Float.NaN");
            return;
        }
        if (myWindSpeed == speed) return;
        myWindSpeed = speed;
        this.updateWindGenerator();
        this.reflectWind();
    }
}
