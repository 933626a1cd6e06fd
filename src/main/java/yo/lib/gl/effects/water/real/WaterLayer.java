/*
 * Draws an animated water surface as a GL layer over the rendered scene. Each frame, doRender
 * advances time and wind offsets, then updateGeoWavesData renders a geo-wave texture into an
 * offscreen framebuffer. After that, doRender draws one alpha-blended quad with the water shader,
 * which samples the screen texture, an optional mask, ripple normals and that geo-wave texture.
 * Sky, weather and landscape play changes call reflectSky, which recomputes sun or moon glare,
 * fog, water colour and wind into float arrays that doRender uploads as uniforms. doInit needs the
 * land, the water manifest and screenTextureObject set beforehand, and geo-wave frames only take
 * effect once loadGeoWavesAnimationData has loaded them.
 */
package yo.lib.gl.effects.water.real;

import android.graphics.Color;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import app.engine.gl.shader.Framebuffer;
import app.engine.gl.shader.GlTexture;
import app.engine.gl.shader.Quad;
import app.gl.shader.ShaderProgram;
import app.engine.gl.shader.Vec2;
import app.engine.gl.shader.Vec4;
import app.engine.gl.shader.Color4;
import app.engine.gl.shader.WaveMath;

import app.engine.weather.model.state.wind.WindState;

import core.gl.display.GlLayer;
import core.gl.display.Texture;
import core.gl.display.TextureObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kit.android.AppContext;
import rs.lib.mp.Profiler;
import rs.lib.mp.display.MotionEvent;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * A GlLayer whose width and height also size its hit rectangle, and which marks every motion event
 * it receives as consumed.
 */
public class WaterLayer extends GlLayer {

    @NonNull
    private final LandscapeView landscapeView;
    /**
     * Rendered scene texture sampled by the water shader; doInit and reflectSky dereference it, so
     * it must be set before either runs.
     */
    public TextureObject screenTextureObject;
    private ShaderProgram shader;
    private ShaderProgram geoWavesShader;
    private Quad quad;
    private GlTexture ripple;
    /**
     * Wall-clock milliseconds at init; doRender measures elapsed seconds from here, and
     * lastTimeSec holds the previous frame's value so their difference is the frame delta.
     */
    private long timeStart;
    private float lastTimeSec;

    /**
     * x is layer width over renderer width; y is the layer's aspect relative to the renderer's
     * aspect, filled each frame.
     */
    private Vec2 uvRatio = new Vec2();

    /**
     * Copy of the base manifest that receives wind-derived speeds, wave frequencies and colour,
     * while getManifest keeps supplying the unchanged base values those derivations start from.
     */
    private WaterManifest currentManifest;
    private float width;
    private float height;

    /**
     * vec4 uniform payloads built in doInit; setWindSpeed, setFog and reflectSky overwrite single
     * slots between frames.
     */
    private float[] params, params2, params3, params4, fogParams2;

    /**
     * xy is the high-frequency wave offset and zw the low-frequency one; doRender wraps them each
     * frame.
     */
    private Vec4 windOffset = new Vec4();
    /**
     * x drives the low-frequency and geo-wave phase, y the main wave phase; both are kept in [0,
     * 1).
     */
    private Vec2 time = new Vec2();

    private Texture waterMaskTexture;

    private Vec2 windDir = new Vec2(1, 0);

    private boolean isRiver;

    private final Point tempPoint = new Point();

    /**
     * The framebuffer renders into geoWavesData, a 256 by 256, four-channel texture that the water
     * shader reads on unit 3.
     */
    private Framebuffer fbo;
    private GlTexture geoWavesData;
    /**
     * Animation frames stay null until loadGeoWavesAnimationData fills all 64 slots.
     */
    private GlTexture[] geoWavesAnimation = new GlTexture[numGeoTextures];

    private static final int geoWaveResolution = 128;

    private static final int numGeoTextures = 64;

    /**
     * rgb is the fog colour in 0..1 and w the density from setFog.
     */
    private float[] fogParams = new float[]{1, 1, 1, 0};
    /**
     * Shiner x, bottom-origin y, radius and cloud-scaled intensity, written by reflectSky.
     */
    private float[] sunParams = new float[]{0, 0, 0, 0};
    private float[] sunColor = new float[]{1, 1, 1, 1};

    // Kept as one instance each so that the same listener can be removed again
    private final EventListener<DeltaEvent> onSkyChangeListener = event -> {
        onSkyChange(event);
    };
    private final EventListener<Event> onPlayChangeListener = event -> {
        onLandscapePlayChange(event);
    };

    public WaterLayer(@NonNull LandscapeView landscapeView) {
        super();
        this.landscapeView = landscapeView;
        name = "waterLayer";
        // width and height start at 0, so this call always differs and creates the 200 by 200 hit
        // rectangle.
        setSize(200f, 200f);
        setInteractive(true);
    }

    @Override
    protected void doDispose() {
        // Shaders, framebuffer and textures exist only after doInit, so they are released only
        // when GL is initialized; animation slots are null-checked because they may never have
        // been loaded.
        if (isGlInitialized()) {
            shader.delete();
            geoWavesShader.delete();
            fbo.dispose();
            ripple.release();
            for (int i = 0; i < numGeoTextures; ++i) {
                if (geoWavesAnimation[i] != null) {
                    geoWavesAnimation[i].release();
                }
            }
            geoWavesData.release();
        }
        super.doDispose();
    }

    @Override
    public void doInit() {
        LandPart land = landscapeView.land;
        if (land == null) {
            throw new IllegalStateException("Required value was null.");
        }
        WaterManifest manifest = getManifest();
        // The projection must be computed from the land height before camera and angle values are
        // read into params below.
        manifest.computeProjection(land.getHeight());
        // The define goes into the manifest's defs before both shaders are compiled, so both are
        // built with NO_MASK when no mask texture was set.
        if (waterMaskTexture == null) {
            manifest.getDefs().add("NO_MASK");
        }

        // Cloned before setWindSpeed below, which writes derived values into currentManifest.
        currentManifest = manifest.cloneItem();

        // These arrays must exist before setWindSpeed and setFog run, since both overwrite slots
        // in them.
        params = new float[] { manifest.getCamY(), manifest.getAngleX(), manifest.getAngleZ(), manifest.getBiasY() };
        params2 = new float[] { manifest.getDirZ(), manifest.getFresnelF0(), manifest.getWaveHeight(), manifest.getOpacity() };
        params3 = new float[] { manifest.getLengthyReflections(), manifest.getSmoothReflections(), 0, manifest.getLfWaveFrequency() };
        params4 = new float[] { manifest.getLfWaveChoppy(), manifest.getReflectionPercent(), manifest.getWaveFrequencyX(), manifest.getWaveFrequencyY() };
        fogParams2 = new float[] { manifest.getUnitsToMeters(), 0, 0, 1 };

        windOffset = new Vec4(0, 0, 0, 0);
        time = new Vec2(0, 0);

        // A NaN flow direction means open water; otherwise windDir is fixed to the flow, and
        // setWindDirection later leaves it alone because isRiver is set.
        if (!Float.isNaN(manifest.getFlowDirection())) {
            isRiver = true;
            windDir = new Vec2(0, -1).rotate(-manifest.getFlowDirection());
        }
        // Defaults until reflectSky supplies weather values; a visibility of 50000 is clamped to
        // 3700 inside setFog.
        setWindSpeed(1);
        setFog(50000, 5);
        AppContext gl = AppContext.instance;
        shader = new ShaderProgram(gl.getContext(), "water/shaders/water.glsl", manifest.getDefs());
        geoWavesShader = new ShaderProgram(gl.getContext(), "water/shaders/geo_waves.glsl", manifest.getDefs());

        quad = new Quad();
        ripple = new GlTexture(gl.getContext(), manifest.getNormals(), true, true, false);
        // Requires screenTextureObject to have been set through setScreenTextureObject before
        // init.
        screenTextureObject.getRenderTexture().setAnisotropyLevel(8);

        geoWavesData = new GlTexture(gl.getContext(), geoWaveResolution * 2, geoWaveResolution * 2, 4, false, false, false);
        fbo = new Framebuffer(getRenderer(), geoWaveResolution * 2, geoWaveResolution * 2);
        fbo.attachTexture(0, geoWavesData, true);
        fbo.end();
        reflectSky();

        // The clock restarts here, so the first frame's delta is measured from init.
        timeStart = System.currentTimeMillis();
        lastTimeSec = 0;
    }

    @Override
    protected void doMotion(@NonNull MotionEvent e) {
        tempPoint.set(e.getX(), e.getY());
        e.consumed = true;
    }

    @Override
    public void doRender(@NonNull float[] transform) {
        if (screenTextureObject.isDisabled()) return;

        // Seconds since init; dt is this frame's delta, used to advance every phase below.
        float timeSec = (System.currentTimeMillis() - timeStart) / 1000f;
        float dt = timeSec - lastTimeSec;
        lastTimeSec = timeSec;

        uvRatio.getValues()[0] = width / getRenderer().getWidth();
        // Example: a 1000 by 2000 renderer and a 500 by 400 layer give x = 0.5 and y =
        // (1000*400)/(2000*500) = 0.4.
        uvRatio.getValues()[1] = (getRenderer().getWidth() * height) / (getRenderer().getHeight() * width);

        Vec4 rotation = Vec4.factory.rotation(getManifest().getAngleX());

        float[] timeArr = time.getValues();
        timeArr[0] += currentManifest.getWaterSpeedLf() * dt;
        timeArr[1] += currentManifest.getWaterSpeed() * dt;
        // Keeps only the fractional part, so 0.95 plus a 0.1 step becomes 0.05; floor also maps
        // negatives into [0, 1).
        time.getValues()[0] -= Math.floor(time.getValues()[0]);
        time.getValues()[1] -= Math.floor(time.getValues()[1]);

        float riverSpeed = 0;
        // Rivers add a drift of 0.1 divided by unitsToMeters to both wind speeds, so the water
        // keeps moving when there is no wind.
        if (isRiver) {
            riverSpeed = 0.1f / getManifest().getUnitsToMeters();
        }

        Vec4 windOffset = this.windOffset;
        Vec2 windStep = windDir.scale(dt * (currentManifest.getWindSpeed() + riverSpeed));
        Vec2 lfWindStep = windDir.scale(dt * (currentManifest.getLfWindSpeed() + riverSpeed));
        // The high-frequency step fills xy and the low-frequency step fills zw.
        this.windOffset = windOffset.add(new Vec4(windStep, lfWindStep));
        // Java's % keeps the sign, so xy stay within (-27, 27) and zw within (-1, 1).
        this.windOffset.getValues()[0] %= 27;
        this.windOffset.getValues()[1] %= 27;
        this.windOffset.getValues()[2] %= 1;
        this.windOffset.getValues()[3] %= 1;

        // Example: width 200 and transform[0] 0.01 give ph = 1/(100*0.01) = 1.
        float ph = 1 / (width * .5f * transform[0]);

        // The floor of 1e-8 keeps the division at the next lines finite when ph reaches 1 or more.
        float dx = Math.max(2 / ph - 2, 1e-8f);
        float tmx = -transform[12] - 1;
        float tmy = transform[13] * .5f + .5f;
        float mx = (tmx / dx * 2 - 1) * (1 - ph) * .5f;
        float my = tmy - uvRatio.getValues()[1] / ph;

        // Works on a copy so zeroing the low-frequency height does not overwrite the value
        // setWindSpeed stored in params3.
        float[] p3 = params3.clone();
        // Without geo wave animation frames the low-frequency wave height is zeroed
        if (geoWavesAnimation[0] == null) {
            p3[2] = 0;
        }
        // The geo-wave texture must be rendered before the water shader draws, because that shader
        // samples geoWavesData.
        updateGeoWavesData(p3);

        shader.use();
        shader.setMatrix4("uMVMatrix", transform, 1);
        shader.setVec2("resolution", new float[]{getRenderer().getWidth(), getRenderer().getHeight()}, 1);
        shader.setVec3("touch", new float[]{mx, -my * ph, ph}, 1);
        shader.setVec2("uv_ratio", uvRatio.getValues(), 1);
        shader.setVec4("params", params, 1);
        shader.setVec4("params2", params2, 1);
        shader.setVec4("params3", p3, 1);
        shader.setVec4("params4", params4, 1);
        shader.setVec4("color", currentManifest.getColor(), 1);
        shader.setMatrix2("rotation", rotation.getValues(), 1);
        shader.setVec4("offset", this.windOffset.getValues(), 1);
        shader.setVec4("fog_params", fogParams, 1);
        shader.setVec4("fog_params2", fogParams2, 1);
        shader.setVec4("sun_params", sunParams, 1);
        shader.setVec4("sun_color", sunColor, 1);
        shader.setVec2("time", time.getValues(), 1);

        screenTextureObject.getRenderTexture().setMipMapGenerated(false);
        bindBaseTexture(screenTextureObject.getRenderTexture(), 2, 0);
        if (waterMaskTexture != null) {
            bindBaseTexture(waterMaskTexture, 1, 1);
        }
        ripple.bind(2);
        geoWavesData.bind(3);

        float vx0 = 0;
        float vy0 = 0;
        float vx1 = 1;
        // The quad spans the full layer width and uvRatio.y / ph in height, before cropping to the
        // mask bounds.
        float vy1 = uvRatio.getValues()[1] / ph;
        Vec4 rect = new Vec4(vx0, vy0, vx1, vy1);

        float pad = 0;
        // The mask AABB is mapped into this rect, with y flipped by 1 - bottom and 1 - top and
        // shifted by my. Example: a y span of 0..0.4, bottom 0.8 and my 0 give my1 = 0.4*0.2 =
        // 0.08.
        float left = rect.get(0) + pad + (rect.get(0 + 2) - rect.get(0)) * getManifest().getMaskAabb().getLeft() + 0;
        float my1 = rect.get(1) + pad + (rect.get(1 + 2) - rect.get(1)) * (1 - getManifest().getMaskAabb().getBottom()) + my;
        float right = rect.get(0) + pad + (rect.get(0 + 2) - rect.get(0)) * getManifest().getMaskAabb().getRight() + 0;
        float my2 = rect.get(1) + pad + (rect.get(1 + 2) - rect.get(1)) * (1 - getManifest().getMaskAabb().getTop()) + my;
        rect = new Vec4(left, my1, right, my2);
        // Maps [0, 1] to [-1, 1], so 0.08 becomes -0.84; the first rectangle passed to draw uses
        // these values and the second keeps the [0, 1] values.
        Vec4 texRcVec = rect.scale(2).subtract(1);

        // Alpha blending lets the opacity in params2.w mix the water with the scene behind it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        quad.draw(
                new Rectangle(texRcVec.get(0), texRcVec.get(1), texRcVec.get(0 + 2) - texRcVec.get(0), texRcVec.get(1 + 2) - texRcVec.get(1)),
                new Rectangle(rect.get(0), rect.get(1), rect.get(0 + 2) - rect.get(0), rect.get(1 + 2) - rect.get(1)));
    }

    /**
     * Blends two consecutive geo-wave animation frames into geoWavesData, driven by time.x and the
     * current wind offset.
     */
    public final void updateGeoWavesData(@NonNull float[] p3) {
        // Example: time.x 0.3 gives frameTime 38.4, frames 38 and 39, and frameF 0.4. Because
        // time.x < 1 yields frameTime < 128, the 64 frames cycle twice per phase, and frame 63
        // pairs with frame 0.
        float frameTime = time.getX() * geoWaveResolution;
        int frame0 = (int)Math.floor(frameTime) % numGeoTextures;
        int frame1 = (frame0 + 1) % numGeoTextures;
        float frameF = frameTime - (float)Math.floor(frameTime);

        geoWavesShader.use();
        geoWavesShader.setFloat("geo_frame_time", frameF);
        geoWavesShader.setVec4("params3", p3, 1);
        geoWavesShader.setVec4("offset", windOffset.getValues(), 1);

        // Frames are null-checked because they exist only after loadGeoWavesAnimationData.
        if (geoWavesAnimation[frame0] != null) {
            geoWavesAnimation[frame0].bind(0);
        }
        if (geoWavesAnimation[frame1] != null) {
            geoWavesAnimation[frame1].bind(1);
        }
        // begin() with its default argument
        fbo.begin();
        // Blending and scissoring are turned off so the full-target quad overwrites every texel;
        // scissoring is restored afterwards, and doRender enables blending again itself.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        quad.draw(new Rectangle(-1, -1, 2, 2), new Rectangle(0, 0, 1, 1));
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        fbo.end();
    }

    @Override
    protected void doStageAdded() {
        // The stored listener instances are what doStageRemoved passes to remove.
        getSkyModel().onChange.add(onSkyChangeListener);
        landscapeView.getLandscape().onPlayChange.add(onPlayChangeListener);
        reflectSky();
    }

    @Override
    protected void doStageRemoved() {
        getSkyModel().onChange.remove(onSkyChangeListener);
        landscapeView.getLandscape().onPlayChange.remove(onPlayChangeListener);
    }

    private void onSkyChange(DeltaEvent event) {
        reflectSky();
    }

    private void onLandscapePlayChange(Object e) {
        reflectSky();
    }

    private void reflectSky() {
        // The arrays and textures written below are created in doInit, so nothing is done before
        // GL is initialized.
        if (!isGlInitialized()) return;
        landscapeView.getLandscape().isPlay();
        getSkyModel().isCoveredWithClouds();
        // Example: a cloud cover amount of 0.5 gives cloudFactor 0.25, which dims the sun glare
        // intensity and its alpha.
        float cloudiness = 1 - (float)getStageModel().getWeather().cloudCover.getAmount();
        float cloudFactor = (float)Math.pow(cloudiness, 2);
        float globalHorizonLevel = landscapeView.getGlobalHorizonLevel();
        boolean isSunShining;
        getSkyModel().getSunPointInsideStage(tempPoint);
        // The sun counts as shining when its layer-local y is below the horizon level plus one and
        // a half sun diameters.
        float sunLocalY = globalToLocal(tempPoint, tempPoint).y;
        isSunShining = sunLocalY < (landscapeView.getInfo().getManifest().getHorizonLevel() + getSkyModel().getSunDiameter() / 2 * 3);
        float shinerX = 0;
        float shinerY = 0;
        float shinerRadius = 0;
        int shinerColor = 0;
        float shinerIntensity = 0;
        if (isSunShining) {
            // The sun point is read again because globalToLocal overwrote tempPoint with local
            // coordinates, while the shiner values are stage coordinates.
            getSkyModel().getSunPointInsideStage(this.tempPoint);
            shinerX = this.tempPoint.x;
            shinerY = this.tempPoint.y;
            shinerRadius = getSkyModel().getSunDiameter() * getSkyModel().getScale() / 2;
            shinerColor = getSkyModel().getSunColor();
            shinerIntensity = landscapeView.findShinerOcclusion(shinerX, shinerY, shinerRadius);
        }
        else {
            getSkyModel().getMoonPointInsideStage(tempPoint);
            shinerX = this.tempPoint.x;
            shinerY = this.tempPoint.y;
            shinerRadius = getSkyModel().getMoonDiameter() * getSkyModel().getScale() / 2;
            shinerColor = 0xFFFFFF;
            shinerIntensity = 0;
        }
        WindState wind = getStageModel().getWeather().wind;
        float windSpeed = wind.speed.getValue();
        // Non-finite weather values are skipped, so the previous wind settings stay in effect.
        if (Float.isInfinite(windSpeed) || Float.isNaN(windSpeed)) {
            // skip
        }
        else {
            setWindSpeed(wind.speed.getValue());
        }
        float windDirection = wind.direction.getValue();
        if (Float.isInfinite(windDirection) || Float.isNaN(windDirection)) {
            // skip
        }
        else {
            setWindDirection(wind.direction.getValue());
        }
        // Example: radius 20 and a distance of 10 from the horizon give sqrt(1 - 0.375) * 20 ≈
        // 15.8; the result is 0 once the distance reaches 4/3 of the radius.
        float reflectionDistance = (float)Math.sqrt(Math.max(1 - (Math.abs(shinerY - globalHorizonLevel) / shinerRadius * .75f), 0)) * shinerRadius;
        setFog(getStageModel().air.getVisibilityM(), 5);
        setFogColor(getStageModel().air.color);
        fogParams2[1] = reflectionDistance;
        fogParams2[2] = this.localToGlobal(new Point(0, getManifest().getHorizonLevel())).y;
        // Flips to a bottom-origin y, so global y 800 on a 2000-high renderer becomes 1199;
        // sunParams[1] uses the same flip.
        fogParams2[2] = getRenderer().getHeight() - fogParams2[2] - 1;
        Color4 ambientColor = new Color4(getStageModel().light.getAmbientLightColor());
        Color4 airColor = new Color4(getStageModel().air.color);
        // Water rgb is the base colour times ambient light times 0.4, plus the air colour times
        // 0.24. Alpha is left as set by setWindSpeed.
        Color4 waterColor = new Color4(getManifest().getColor()).multiply(ambientColor).scale(0.39999998f).add(airColor.scale(0.24000001f));
        currentManifest.getColor()[0] = waterColor.get(0);
        currentManifest.getColor()[1] = waterColor.get(1);
        currentManifest.getColor()[2] = waterColor.get(2);
        sunParams[0] = shinerX;
        sunParams[1] = getRenderer().getHeight() - shinerY - 1;
        sunParams[2] = shinerRadius;
        sunParams[3] = shinerIntensity * cloudFactor;
        sunColor[0] = Color.red(shinerColor) / 255f;
        sunColor[1] = Color.green(shinerColor) / 255f;
        sunColor[2] = Color.blue(shinerColor) / 255f;
        sunColor[3] = cloudFactor;
        screenTextureObject.setClearColor(0xff000000L + getStageModel().air.color);
    }

    public final void setScreenTextureObject(@NonNull TextureObject screenTextureObject) {
        this.screenTextureObject = screenTextureObject;
    }

    /**
     * Converts each 0..255 channel into the 0..1 fog colour in fogParams.rgb.
     */
    public final void setFogColor(int color) {
        fogParams[0] = (float)Color.red(color) / 255;
        fogParams[1] = (float)Color.green(color) / 255;
        fogParams[2] = (float)Color.blue(color) / 255;
    }

    public final void setFog(float visibility, float distanceFactor) {
        // Visibility is capped at 3700, and fogParams2.w stores its fraction of that cap, so 1850
        // gives 0.5. The density takes the larger of the two mist coefficients, scaled by
        // distanceFactor.
        visibility = Math.min(visibility, 3700);
        float k = Math.max(AirModel.computeMistK(7000), AirModel.computeMistK(visibility));
        fogParams[3] = k * distanceFactor;
        fogParams2[3] = visibility / 3700;
    }

    /**
     * Acts only on a size change, creating the hit rectangle when none exists or resizing the
     * existing one.
     */
    public final void setSize(float w, float h) {
        if (this.width != w || this.height != h) {
            this.width = w;
            this.height = h;
            Rectangle hitRect = getHitRect();
            if (hitRect == null) {
                setHitRect(new Rectangle(0, 0, w, h));
            }
            else {
                hitRect.setWidth(w);
                hitRect.setHeight(h);
            }
        }
    }

    public final WaterManifest getManifest() {
        // Reads the base water manifest on every call and throws if the landscape defines no
        // water.
        WaterManifest water = landscapeView.getInfo().getManifest().getWater();
        if (water == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return water;
    }

    public final LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public final void setRiver(boolean isRiver) {
        this.isRiver = isRiver;
    }

    public final TextureObject getScreenTextureObject() {
        return screenTextureObject;
    }

    public final Texture getWaterMaskTexture() {
        return waterMaskTexture;
    }

    public final void setWaterMaskTexture(Texture waterMask) {
        this.waterMaskTexture = waterMask;
    }

    public final boolean isRiver() {
        return isRiver;
    }

    /**
     * Fills all 64 slots from anim0.png through anim63.png under the given path. Without these
     * frames, doRender zeroes the low-frequency wave height.
     */
    public final void loadGeoWavesAnimationData(@NonNull String path) {
        Profiler.begin("loadGeoWavesAnimationData()");
        for (int i = 0; i < numGeoTextures; ++i) {
            geoWavesAnimation[i] = new GlTexture(AppContext.instance.getContext(), path + "/anim" + i + ".png", false, false, false);
        }
    }

    public final SkyModel getSkyModel() {
        return landscapeView.getSkyModel();
    }

    public final YoStageModel getStageModel() {
        return getSkyModel().stageModel;
    }

    public final void setWindSpeed(float windSpeed) {
        // val*0.836 is about 18.92, so a wind speed of 9.46 gives normalized ≈ 0.5, capped at 1.
        float MAX_BEAUFORT = 8.0F;
        float val = (float)Math.pow(MAX_BEAUFORT, 1.5F);
        float normalized = Math.min(windSpeed / (val * 0.836F), 1);
        float sign = Math.signum(windSpeed);

        if (getManifest().getUseRealReflection()) {
            // With real reflections, water alpha follows the wind up to 1, so a speed of 1.25
            // gives 0.5.
            currentManifest.getColor()[3] = Math.min(windSpeed / 2.5f, 1);
        }

        windSpeed *= 1.0f;
        // Grows with the square of the speed and keeps its sign; a speed of 8 gives 0.6125*64/80 =
        // 0.49.
        float water_wind_speed = 0.6125F * windSpeed * windSpeed * sign / 80;
        float t = WaveMath.helper.smooth(Math.min(windSpeed / 8.0F, 1.0F));
        // As t goes from 0 to 1, frequency x rises from 0.125 to 0.25 and y falls from 0.375 to
        // 0.25.
        currentManifest.setWaveFrequencyX(WaveMath.helper.mix(0.5F, 1.0F, t) * 0.25F);
        currentManifest.setWaveFrequencyY(WaveMath.helper.mix(1.5F, 1.0F, t) * 0.25f);
        params4[2] = currentManifest.getWaveFrequencyX();
        params4[3] = currentManifest.getWaveFrequencyY();

        float avgFreq = (currentManifest.getWaveFrequencyX() + currentManifest.getWaveFrequencyY()) * 0.5f;
        currentManifest.setWindSpeed(getManifest().getWindSpeed() * water_wind_speed * avgFreq * 1.5f);

        currentManifest.setLfWindSpeed(water_wind_speed * getManifest().getLfWaveFrequency() * getManifest().getWindSpeed() * getManifest().getLfWindSpeed());
        // The low-frequency height scales with sqrt(normalized) and rises from 20% to 100% of the
        // manifest value as t grows. Its frequency at the next lines shrinks toward the manifest
        // value by dividing by 0.4 + 0.6t.
        params3[2] = (float)Math.pow(normalized, 0.5f) * getManifest().getLfWaveHeight() * (0.2f + 0.8f * t);
        params4[0] = getManifest().getLfWaveChoppy() * (float)Math.sqrt(normalized);
        params3[3] = getManifest().getLfWaveFrequency() / (0.4f + 0.6f * t);

        float water_wave_height_factor = WaveMath.helper.smooth((float)Math.sqrt(normalized)) * 1.5f;
        params2[2] = getManifest().getWaveHeight() * water_wave_height_factor;
        params3[0] = getManifest().getLengthyReflections() - 0.15f * normalized;
        currentManifest.setWaterSpeed(getManifest().getWaterSpeed() * (1 + 0.2f * normalized));
        params3[1] = getManifest().getSmoothReflections() * (1 + getManifest().getSmoothReflectionsMax() * (float)Math.pow(normalized, 0.333f));
        // Opacity and Fresnel grow with wind but are clamped to 1.
        params2[3] = Math.min(getManifest().getOpacity() * (0.9f + 0.3f * normalized), 1);
        params2[1] = Math.min(getManifest().getFresnelF0() + 0.1f * normalized, 1);
    }

    public final void setWindDirection(float direction) {
        // Rivers keep the flow direction set in doInit and ignore wind direction.
        if (!isRiver) {
            this.windDir = (new Vec2(0, (float) -1)).rotate(direction);
            // x is pushed 0.5 away from zero before normalizing, so a straight (0, -1) becomes
            // (0.5, -1) ≈ (0.447, -0.894).
            this.windDir = this.windDir.add(new Vec2(this.windDir.getX() < 0 ? -0.5f : 0.5f, 0));
            this.windDir.normalize();
        }
    }

    public final Vec2 getTime() {
        return time;
    }

    public final void setTime(@NonNull Vec2 time) {
        this.time = time;
    }

    public final long getTimeStart() {
        return timeStart;
    }

    /**
     * lastTimeSec is not reset here, so the next frame's delta shifts by the same amount.
     */
    public final void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    @NonNull
    public final Vec2 getWindDir() {
        return windDir;
    }

    /**
     * doRender scales this vector as given, and, unlike setWindDirection, this setter does not
     * normalize it.
     */
    public final void setWindDir(@NonNull Vec2 windDir) {
        this.windDir = windDir;
    }

    @NonNull
    public final Vec4 getWindOffset() {
        return windOffset;
    }

    /**
     * doRender adds each frame's steps to this value and then wraps the components.
     */
    public final void setWindOffset(@NonNull Vec4 windOffset) {
        this.windOffset = windOffset;
    }
}
