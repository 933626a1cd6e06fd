// A display object's rectangle: its colour, times its texture with TEXTURE, through its colour
// transform (ct_mul multiplies, ct_add is added after).
attribute vec2 attrib0;
attribute vec2 attrib1;
uniform mat4 uMVMatrix;
varying vec2 v_uv;

void main() {
    v_uv = attrib1;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
varying vec2 v_uv;
uniform vec4 color;
uniform vec4 ct_mul;
uniform vec4 ct_add;
#ifdef TEXTURE
uniform sampler2D tex0;
#endif

void main() {
    vec4 c = color;
#ifdef TEXTURE
    c *= texture2D(tex0, v_uv);
#endif
    gl_FragColor = vec4(c.rgb * ct_mul.rgb + ct_add.rgb, c.a * ct_mul.a);
}
