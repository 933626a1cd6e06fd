/*
 * Builds water shader programs through ShaderProgram while Robolectric swaps GLES20 for
 * RecordingGles20, which records shader sources, bound attribute names and sampler assignments in
 * static lists. Uniform lookups are answered from the recorded sources, so a uniform has a
 * location only when a recorded source declares it. Each test clears the records in setUp, builds
 * one program, then reads back the vertex and fragment sources in order, plus the samplers.
 */
package app.gl.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The water shaders as ShaderProgram builds them, with a GL that keeps the sources it is given
 * and knows the uniforms they declare.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderProgramTest.RecordingGles20.class)
public class ShaderProgramTest {
    /**
     * Uniforms the water layer sets; each must be declared in the vertex or the fragment source.
     */
    private static final String[] WATER_UNIFORMS = {"uMVMatrix", "resolution", "touch", "uv_ratio", "params",
            "params2", "params3", "params4", "color", "rotation", "offset", "fog_params", "fog_params2",
            "sun_params", "sun_color", "time"};

    @Implements(GLES20.class)
    public static class RecordingGles20 {
        /**
         * Static because the shadow methods are static; setUp clears them between tests.
         */
        static final ArrayList<String> sources = new ArrayList<>();
        /**
         * Insertion-ordered, so a test can check sampler units in the order glUniform1i assigned
         * them.
         */
        static final LinkedHashMap<String, Integer> samplers = new LinkedHashMap<>();
        static final ArrayList<String> attributes = new ArrayList<>();

        @Implementation
        protected static int glCreateProgram() {
            // One fixed program id is enough, since each test builds a single program.
            return 1;
        }

        @Implementation
        protected static int glCreateShader(int type) {
            // The id is the number of sources recorded so far, plus one.
            return sources.size() + 1;
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.add(source);
        }

        @Implementation
        protected static void glBindAttribLocation(int program, int index, String name) {
            attributes.add(name);
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
            // Reports every compile and link status as success, so building never takes a failure
            // path.
            params[offset] = GLES20.GL_TRUE;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
            params[offset] = GLES20.GL_TRUE;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Gives -1 for an undeclared uniform; otherwise a location from the name's hash masked
            // to 16 bits, so always within 0..65535.
            return declares(String.join("\n", sources), name) ? name.hashCode() & 0xffff : -1;
        }

        @Implementation
        protected static void glUniform1i(int location, int value) {
            // Keys by texture unit, so unit 2 becomes "tex2" mapped to its uniform location; a
            // unit set twice keeps its first position in the order.
            samplers.put("tex" + value, location);
        }
    }

    static boolean declares(String source, String uniform) {
        // Matches a declaration such as "uniform vec4 color;": a type word, the exact name and a
        // semicolon. The name is inserted unquoted, so it is read as a regex.
        return Pattern.compile("uniform\\s+\\w+\\s+" + uniform + ";").matcher(source).find();
    }

    @Before
    public void setUp() {
        // The static records would otherwise carry over from the previous test.
        RecordingGles20.sources.clear();
        RecordingGles20.samplers.clear();
        RecordingGles20.attributes.clear();
    }

    @Test
    public void theWaterShaderIsSplitDefinedAndDeclaresWhatWaterLayerSets() {
        new ShaderProgram(RuntimeEnvironment.getApplication(), "water/shaders/water.glsl",
                Arrays.asList("NO_MASK", "USE_REAL_REFLECTION"));

        // Exactly two sources: vertex first, then fragment, both from the one .glsl file.
        assertEquals(2, RecordingGles20.sources.size());
        String vertex = RecordingGles20.sources.get(0);
        String fragment = RecordingGles20.sources.get(1);
        // Each requested define sits on its own line, in list order, ahead of both sources.
        String defines = "#define NO_MASK\n#define USE_REAL_REFLECTION\n";
        assertTrue(vertex.startsWith(defines));
        assertTrue(fragment.startsWith(defines));
        assertTrue(vertex.contains("attribute vec2 attrib0;"));
        assertTrue(fragment.contains("gl_FragColor"));
        for (String uniform : WATER_UNIFORMS) {
            assertTrue(uniform, declares(vertex + fragment, uniform));
        }
        // Four samplers, set to units 0 to 3 in that order.
        assertEquals(Arrays.asList("tex0", "tex1", "tex2", "tex3"), new ArrayList<>(RecordingGles20.samplers.keySet()));
        // Eight attribute names are bound.
        assertEquals(8, RecordingGles20.attributes.size());
    }

    @Test
    public void theGeoWaveShaderDeclaresItsFramesAndBlend() {
        new ShaderProgram(RuntimeEnvironment.getApplication(), "water/shaders/geo_waves.glsl", Arrays.asList("NO_MASK"));

        String fragment = RecordingGles20.sources.get(1);
        for (String uniform : new String[]{"geo_frame_time", "params3", "offset"}) {
            assertTrue(uniform, declares(fragment, uniform));
        }
        // The geo wave program sets two texture units.
        assertEquals(Arrays.asList("tex0", "tex1"), new ArrayList<>(RecordingGles20.samplers.keySet()));
    }
}
