package app.engine.gl.shader;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rs.lib.mp.display.Rectangle;

/**
 * Draws a rectangle as a triangle strip with the program in use: the corners go to attrib0 and
 * their texture coordinates to attrib1.
 */
public class Quad {
    private final FloatBuffer positions = buffer();
    private final FloatBuffer uvs = buffer();

    private static FloatBuffer buffer() {
        // Holds 8 floats of 4 bytes each: four corners with x and y. glVertexAttribPointer reads
        // client arrays only from direct buffers, so the buffer is direct and in native order.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void corners(FloatBuffer b, Rectangle r) {
        b.clear();
        // The corner order left-top, right-top, left-bottom, right-bottom makes the strip form two
        // triangles that cover the rectangle.
        b.put(new float[]{r.x, r.y, r.getRight(), r.y, r.x, r.getBottom(), r.getRight(), r.getBottom()});
        // flip() sets the limit to 8 and the position to 0, so GL reads from the first corner.
        b.flip();
    }

    public void draw(Rectangle dst, Rectangle uv) {
        corners(positions, dst);
        corners(uvs, uv);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, uvs);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
