package yo.activity;

import rs.lib.gl.ui.UiContainer;
import yo.lib.gl.stage.YoStage;

/**
 * Particles over a region of a stage: count pictures of the symbol, each between the minimum and
 * the maximum scale, at the alpha given, for a duration in milliseconds.
 */
public class ParticleEmitter extends UiContainer {
    private String symbolName;
    /**
     * Scales and alpha start at 1, so a particle keeps the symbol's size and opacity unless set.
     */
    private float minScale = 1;
    private float maxScale = 1;
    private float particleAlpha = 1;
    /**
     * Duration and count start at 0 until set.
     */
    private long duration;
    private int count;

    public ParticleEmitter(YoStage yostage) {
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * Nothing keeps the minimum at or below the maximum; callers set both.
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setParticleAlpha(float alpha) {
        particleAlpha = alpha;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
