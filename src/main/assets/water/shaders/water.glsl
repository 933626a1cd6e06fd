// Water: the surface colour, ripples from the normal map (tex2) moved by the wind (offset.xy,
// rotation, wave frequencies params4.zw), long waves (tex3), the mirrored screen (tex0) as
// reflection with USE_REAL_REFLECTION, the sun's glitter, fog toward the horizon, and the water
// mask (tex1) unless NO_MASK.
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 v_uv;

void main() {
    v_uv = attrib1;
    gl_Position = vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
varying vec2 v_uv;
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform mat4 uMVMatrix;
uniform vec2 resolution;
uniform vec3 touch;
uniform vec2 uv_ratio;
uniform vec4 params;      // camera altitude, angle x, angle z, reflection bias
uniform vec4 params2;     // direction z, fresnel f0, wave height, opacity
uniform vec4 params3;     // lengthy reflections, smooth reflections, long wave height, long wave frequency
uniform vec4 params4;     // long wave choppiness, reflection percent, wave frequency x, wave frequency y
uniform vec4 color;
uniform mat2 rotation;
uniform vec4 offset;
uniform vec4 fog_params;  // fog rgb, mist factor
uniform vec4 fog_params2; // units to meters, reflection distance, horizon y (from the bottom), visibility
uniform vec4 sun_params;  // sun x, y (from the bottom), radius, intensity
uniform vec4 sun_color;
uniform vec2 time;

void main() {
    // distance below the horizon, 0 at the horizon and 1 at the bottom of the screen
    float below = clamp((fog_params2.z - gl_FragCoord.y) / max(fog_params2.z, 1.0), 0.0, 1.0);
    // perspective: ripples shrink toward the horizon
    vec2 p = vec2((v_uv.x - touch.x) * uv_ratio.x, 1.0 / max(below, 0.02) + params.w);
    vec2 waveUv = rotation * (p * params4.zw) + offset.xy + time;
    vec3 n = texture2D(tex2, waveUv).xyz * 2.0 - 1.0;
    vec2 geo = texture2D(tex3, v_uv).xy - 0.5;
    vec2 slope = n.xy * params2.z + geo * (1.0 + params4.x);
    vec3 water = color.rgb * (1.0 + slope.y * 0.2);
    float fresnel = params2.y + (1.0 - params2.y) * pow(1.0 - below, 5.0);
#ifdef USE_REAL_REFLECTION
    vec2 mirrored = vec2(gl_FragCoord.x, 2.0 * fog_params2.z - gl_FragCoord.y) / resolution;
    vec3 reflection = texture2D(tex0, mirrored + slope * params3.x * 0.02).rgb;
    water = mix(water, reflection, clamp(fresnel * params4.y * params3.y, 0.0, 1.0) * color.a);
#endif
    float fromSun = abs(gl_FragCoord.x - sun_params.x + slope.x * sun_params.z);
    float glitter = sun_params.w * (1.0 - smoothstep(0.0, sun_params.z + 1.0, fromSun))
            * step(gl_FragCoord.y, fog_params2.z) * step(fog_params2.z - gl_FragCoord.y, fog_params2.y + 1.0);
    water += sun_color.rgb * glitter * sun_color.a;
    float fog = 1.0 - exp(-fog_params.w * (1.0 - below) * fog_params2.w);
    water = mix(water, fog_params.rgb, clamp(fog, 0.0, 1.0));
    float alpha = params2.w;
#ifndef NO_MASK
    alpha *= texture2D(tex1, v_uv).a;
#endif
    gl_FragColor = vec4(water, alpha);
}
