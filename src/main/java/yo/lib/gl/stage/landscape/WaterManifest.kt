/*
 * Holds the settings for rendering a water surface: camera geometry, wave and wind strengths,
 * reflection options, an RGBA colour and shader define names. readJson reads the camera values and
 * colour from JSON, then applies a fixed preset chosen by the "type" string. computeProjection
 * turns fov and horizonLevel into dirZ and angleX and rescales biasY in place, so calling it twice
 * divides biasY twice. cloneItem needs color to be set, for example by readJson, because color is
 * lateinit. It gives the copy its own color array, mask rectangle and defs list.
 */
package yo.lib.gl.stage.landscape

import android.graphics.Color

import lib.core.AppLog
import kit.lib.color.ColorUtil

import kotlin.math.atan
import kotlin.math.tan

import rs.lib.mp.display.Rectangle
import rs.lib.mp.json.JsonHelper

class WaterManifest {
    var normals: String = "assets://water/textures/normal0.png"
    var dirZ = 0f
    var angleX = 0f
    var angleZ = 0f
    var camY = 0f
    var biasY = 0f
    var fresnelF0 = 0f
    var opacity = 0f
    var waveHeight = 0f
    var lengthyReflections = 0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 0f
    var waterSpeed = 0f

    var waveFrequencyX = 0.25f
    var waveFrequencyY = 0.25f

    var waterSpeedLf = 0.07f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f
    var lfWindSpeed = 0f
    var windSpeed = 0f
    var unitsToMeters = 1f
    var fov = 90f
    var horizonLevel = 0.5f
    var flowDirection = Float.NaN
    var reflectionPercent = 1f

    var useRealReflection = false
    lateinit var color: FloatArray
    var maskAabb = Rectangle(0f, 0f, 1f, 1f)
    var defs = mutableListOf<String>()

    fun cloneItem(): WaterManifest {
        val result = WaterManifest()
        result.normals = normals
        result.angleX = angleX
        result.angleZ = angleZ
        result.camY = camY
        result.biasY = biasY
        result.dirZ = dirZ
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.waveFrequencyX = waveFrequencyX
        result.waveFrequencyY = waveFrequencyY
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy
        result.lfWindSpeed = lfWindSpeed
        result.windSpeed = windSpeed
        result.unitsToMeters = unitsToMeters
        result.color = color.clone()
        result.maskAabb.copyFrom(maskAabb)
        result.defs = defs.toMutableList()
        return result
    }



    // Derives the view direction and camera pitch from the field of view and the horizon level.
    fun computeProjection(textureHeight: Int) {
        // dirZ is the distance to a view plane one unit high, 1 / tan(fov / 2); fov 90 gives tan
        // 45° = 1, so dirZ = 1.
        dirZ = (1 / tan(Math.toRadians(fov * 0.5).toFloat())).toFloat()
        // Maps the horizon row to the range -1..1 and takes the pitch angle towards it;
        // horizonLevel 300, textureHeight 400 and dirZ 1 give 0.5, atan 26.57°, so angleX ≈
        // -26.57.
        angleX = Math.toDegrees((-atan(((horizonLevel / textureHeight * 2 - 1) / dirZ).toDouble())).toFloat().toDouble()).toFloat()
        // Turns the pixel shift into a fraction of the texture height.
        biasY /= textureHeight.toFloat()
    }

    fun readJson(json: kotlinx.serialization.json.JsonElement) {
        // The cast fails if getString yields null, so "type" must be present.
        val type = JsonHelper.getString(json, "type") as String
        fov = JsonHelper.getFloatOr(json, "cameraFieldOfViewDegrees", 90f)
        horizonLevel = JsonHelper.getFloatOr(json, "horizonLevel", 0.5f)
        camY = JsonHelper.getFloatOr(json, "cameraAltitudeMeters", 2f)
        biasY = JsonHelper.getFloatOr(json, "reflectionShift",  0f)
        flowDirection = JsonHelper.getFloatOr(json, "flowDirectionDegrees", Float.NaN)
        reflectionPercent = JsonHelper.getFloatOr(json, "reflectionPercent", 1f)
        // The small margin below 1 lets a value of 1 that rounded slightly low still count as
        // full, so it does not switch on real reflection.
        useRealReflection = reflectionPercent < 0.999999f
        // Each call appends the define again, so a second readJson on the same object leaves a
        // duplicate.
        if (useRealReflection) defs.add("USE_REAL_REFLECTION")

        // The colour's alpha is dropped: each channel is scaled to 0..1, and color[3] is set to 1.
        val colorInt = ColorUtil.parseColor(JsonHelper.getString(json, "color") as String, 0)
        color = FloatArray(4)
        color[0] = Color.red(colorInt) / 255f
        color[1] = Color.green(colorInt) / 255f
        color[2] = Color.blue(colorInt) / 255f
        color[3] = 1f

        if (type == "near") {
            fresnelF0 = 0f
            opacity = 0.5f
            waveHeight = 0.05f
            lengthyReflections = 1f
            smoothReflections = 1.5f
            smoothReflectionsMax = 4.5f
            waterSpeed = 0.008f

            lfWaveHeight = 0.4f
            lfWaveFrequency = 0.07f
            lfWaveChoppy = 0.4f
            lfWindSpeed = 0.7f

            waterSpeedLf = 0.07f
            windSpeed = 1f
            // The finer texture is picked when dirZ exceeds about 3, meaning fov under about 37°;
            // fov 30 gives 3.73.
            normals =
                // dirZ as computeProjection will compute it from the fov read above
                if (1 / tan(Math.toRadians(fov * 0.5)) > 2.999f) "assets://water/textures/normal02.png" else   "assets://water/textures/normal0.png"

            unitsToMeters = 2.5f
            // Converts the camera altitude from metres to scene units; the default 2 m becomes
            // 0.8.
            camY /= 2.5f
        } else if (type == "far") {
            normals = "assets://water/textures/normal1.png"
            fresnelF0 = 0.2f
            opacity = 0.8f
            waveHeight = 0.13f
            lengthyReflections = 1f
            smoothReflections = 1f
            smoothReflectionsMax = 10f
            waterSpeed = 0.005f

            lfWaveHeight = 0.4f
            lfWaveFrequency = 0.07f
            lfWaveChoppy = 0.59f
            lfWindSpeed = 0.9f

            waterSpeedLf = 0.07f
            windSpeed = 0.5f

            unitsToMeters = 7.5f
            camY /= 7.5f
        } else if (type == "ocean") {
            normals = "assets://water/textures/normal11.png"
            fresnelF0 = 0.1f
            opacity = 0.85f
            waveHeight = 0.24f
            lengthyReflections = 1f
            smoothReflections = 1f
            smoothReflectionsMax = 10f
            waterSpeed = 0.005f

            lfWaveHeight = 0.65f
            lfWaveFrequency = 0.15f
            lfWaveChoppy = 0.4f
            lfWindSpeed = 0.9f

            waterSpeedLf = 0.07f
            windSpeed = 0.5f

            unitsToMeters = 7.5f
            camY /= 7.5f
        } else {
            // Camera values and colour are still set, but the preset fields keep the values they
            // had before.
            AppLog.error("Unknown water type: $type")
        }
    }
}
