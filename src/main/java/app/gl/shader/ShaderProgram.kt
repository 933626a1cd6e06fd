/*
 * Builds an OpenGL ES 2.0 program from a single asset that holds both stages, split at a "[FS]"
 * marker: the text before it is the vertex shader and the text after it is the fragment shader.
 * Each definition is prepended to both stages as a #define line. Attribute slots 0..7 are bound to
 * attrib0..attrib7 before linking, and samplers tex0..tex7 are set to texture units 0..7 once the
 * link succeeds. All GL work happens in the constructor, so it needs a current GL context;
 * afterwards use() binds the program, the setters write uniforms into whatever program is bound,
 * and delete() frees it.
 */
package app.gl.shader

import android.content.Context
import android.opengl.GLES20
import lib.core.AppLog
import java.io.IOException

class ShaderProgram(
    context: Context,
    private val filePath: String,
    definitions: List<String>
) {
    /**
     * Inputs must be named attrib0 through attrib7 to receive fixed locations 0 through 7.
     */
    private val attribCount = 8
    private val textureCount = 8
    /**
     * Stays 0 if the asset has no marker or linking fails, so use() then binds no program and
     * delete() does nothing.
     */
    private var programHandle = 0

    init { build(context, definitions) }

    private fun build(context: Context, definitions: List<String>) {
        val code = readAsset(context, filePath)
        // The brackets are escaped because [FS] alone is a character class, and the limit of 2
        // splits only at the first marker, e.g. "A[FS]B[FS]C" gives ["A", "B[FS]C"].
        val codes = code.split("\\[FS]".toRegex(), 2).toTypedArray()

        // An unreadable asset reads as "" and also lands here, so no GL objects are created.
        if (codes.size != 2) return

        // Insert defines
        var defs = ""
        // Example: ["SKIN", "MAX 4"] becomes "#define SKIN\n#define MAX 4\n" in front of each
        // stage.
        for (def in definitions) {
            defs += "#define $def\n"
        }
        codes[0] = defs + codes[0]
        codes[1] = defs + codes[1]

        // Create program
        programHandle = GLES20.glCreateProgram()

        // Compile vertex shader
        compileShader(GLES20.GL_VERTEX_SHADER, codes[0])

        // Bind attib locations
        for (i in 0 until attribCount) {
            // These bindings take effect at the next glLinkProgram, which is why they come before
            // the link.
            GLES20.glBindAttribLocation(programHandle, i, "attrib$i")
        }

        // Compile fragment shader
        compileShader(GLES20.GL_FRAGMENT_SHADER, codes[1])

        // Link program
        val link = intArrayOf(0)
        // The link runs even when a stage failed to compile, and that failure then shows up here
        // as a failed link.
        GLES20.glLinkProgram(programHandle)
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, link, 0)

        if (link[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(programHandle)
            AppLog.error("ERROR: Shader $filePath hasn't been linked")
            AppLog.error(log)
            GLES20.glDeleteProgram(programHandle)
            programHandle = 0
            return
        }

        // Bind texture uniforms
        GLES20.glUseProgram(programHandle)
        // glUniform1i writes into the bound program, so the program is bound just for this loop; a
        // location of -1 (name absent or optimized out) is skipped.
        for (i in 0 until textureCount) {
            val location = GLES20.glGetUniformLocation(programHandle, "tex$i")
            if (location >= 0) {
                GLES20.glUniform1i(location, i)
            }
        }
        // This leaves no program bound rather than restoring the one that was bound before.
        GLES20.glUseProgram(0)
    }

    /**
     * A missing asset yields "", which build treats as having no marker.
     */
    private fun readAsset(context: Context, filePath: String): String {
        return try {
            val stream = context.assets.open(filePath)
            val text = String(stream.readBytes(), Charsets.UTF_8)
            stream.close()
            text
        } catch (e: IOException) {
            ""
        }
    }

    /**
     * Looked up on every setter call; an unknown name gives -1, and GL ignores uniform writes to
     * -1.
     */
    private fun getUniformLocation(name: String): Int {
        return GLES20.glGetUniformLocation(programHandle, name)
    }

    /**
     * The shader is attached even if it failed to compile. The Boolean result only reports that
     * failure, which is also logged with the driver's info log.
     */
    private fun compileShader(type: Int, code: String): Boolean {
        var success = true
        val shaderHandle = GLES20.glCreateShader(type)

        // Compile shader
        GLES20.glShaderSource(shaderHandle, code)
        GLES20.glCompileShader(shaderHandle)

        // Check shader compiled
        val compile = intArrayOf(0)
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compile, 0)
        if (compile[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shaderHandle)
            val typeName = if (type == GLES20.GL_VERTEX_SHADER) "Vertex" else "Fragment"
            AppLog.error("ERROR: $typeName shader $filePath hasn't been compiled")
            AppLog.error(log)
            success = false
        }

        // Attach to program
        GLES20.glAttachShader(programHandle, shaderHandle)
        // This only flags the shader; GL keeps it while it is attached and frees it with the
        // program.
        GLES20.glDeleteShader(shaderHandle)

        return success
    }

    fun use() {
        GLES20.glUseProgram(programHandle)
    }

    fun delete() {
        if (programHandle != 0) GLES20.glDeleteProgram(programHandle)
        programHandle = 0
    }

    /**
     * The location comes from this program but the value goes to the bound program, so call use()
     * first.
     */
    fun setFloat(name: String, v: Float) {
        GLES20.glUniform1f(getUniformLocation(name), v)
    }

    fun setMatrix2(name: String, m: FloatArray, count: Int) {
        // Reads 4*count floats in column-major order, since transpose is false.
        GLES20.glUniformMatrix2fv(getUniformLocation(name), count, false, m, 0)
    }

    fun setMatrix4(name: String, m: FloatArray, count: Int) {
        // Reads 16*count floats, column-major.
        GLES20.glUniformMatrix4fv(getUniformLocation(name), count, false, m, 0)
    }

    fun setVec2(name: String, v: FloatArray, count: Int) {
        // Reads 2*count floats from v; setVec3 and setVec4 read 3*count and 4*count.
        GLES20.glUniform2fv(getUniformLocation(name), count, v, 0)
    }

    fun setVec3(name: String, v: FloatArray, count: Int) {
        GLES20.glUniform3fv(getUniformLocation(name), count, v, 0)
    }

    fun setVec4(name: String, v: FloatArray, count: Int) {
        GLES20.glUniform4fv(getUniformLocation(name), count, v, 0)
    }
}
