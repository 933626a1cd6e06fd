// Long (geo) waves: blends two frames of the wave animation (tex0, tex1) by geo_frame_time, at
// the low frequency wave scale (params3.w), drifted by the low frequency wind offset (offset.zw)
// and scaled by the low frequency wave height (params3.z). Drawn into the geo wave texture.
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
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;

void main() {
    vec2 uv = fract(v_uv * max(params3.w, 0.01) + offset.zw);
    vec4 h = mix(texture2D(tex0, uv), texture2D(tex1, uv), geo_frame_time);
    gl_FragColor = vec4(0.5 + (h.xy - 0.5) * params3.z, h.z, 1.0);
}
