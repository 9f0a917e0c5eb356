/*
 * Wraps one GLES 2.0 program: it holds the vertex and fragment source, compiles and links them on
 * request, keeps named bindings for attributes, uniforms and textures, and issues the draw call.
 * linkProgram must run before the first setter call, since each binding captures the program id
 * when it is created. Each setter keeps one binding object per name, created on first use and
 * updated in place afterwards. applyParameters pushes every stored binding, and draw picks a
 * triangle fan or plain triangles from the mode value.
 */
package ai.magnifier.shader

import ai.magnifier.gl.GlHelper
import ai.magnifier.binding.FloatArrayAttribute
import ai.magnifier.binding.FloatUniform
import ai.magnifier.binding.MatrixUniform
import ai.magnifier.binding.TextureUniform
import ai.magnifier.binding.ShaderVariable
import ai.magnifier.binding.IndexedTextureUniform
import android.opengl.GLES20

open class ShaderProgram
{



    companion object
    {
        private val MODE_FAN = 0x0000;
        private var MODE_TRIANGLES=0x0001
        // Returns the triangles value, not the fan value that a new program starts with.
        fun getDefaultMode():Int
        {
            return MODE_TRIANGLES;
        }
    }
    // Stays zero until linkProgram runs; bindings created before that keep zero as their program
    // id.
    private var programId = 0

    constructor (vertexShader:String, fragmentShader:String)
    {
        vertexShaderSource = vertexShader
        fragmentShaderSource = fragmentShader
    }

    private var vertexShaderSource:String
    private var fragmentShaderSource:String

 // One binding per name; the kind created on first use fixes the kind for that name, so a later
 // setter of another kind on the same key fails its cast with ClassCastException.
 private val parameters = mutableMapOf<String, ShaderVariable>()

    // Four vertices in fan mode give a quad made of two triangles; in triangle mode four vertices
    // give only one triangle, and the fourth vertex is left over.
    private var vertexCount = 4
    public fun setVertexCount(count:Int)
    {
        vertexCount = count
    }
    private var mode = MODE_FAN;
    public fun setMode(md:Int)
    {
        mode = md;
    }
   public open fun  linkProgram()
    {
        programId = GLES20.glCreateProgram()
        GlHelper.companion.checkGlError()
        val vertexShader =
            GlHelper.companion.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        val fragmentShader =
            GlHelper.companion.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
        GlHelper.companion.checkGlError()

        GLES20.glAttachShader(programId, vertexShader)
        GLES20.glAttachShader(programId, fragmentShader)
        GlHelper.companion.checkGlError()

        // Both shaders are attached before linking; the id is kept so the setters and draw can
        // refer to this program.
        GLES20.glLinkProgram(programId)
        GlHelper.companion.checkGlError()

    }

   public fun  setFloats(key: String, value: FloatArray)
    {
        // A new name gets a binding tied to the current program id; a known name reuses the stored
        // binding and only replaces its values.
        if (parameters[key] == null)
        {

            parameters[key] = FloatArrayAttribute(programId, key, value)

        }
        else
        {
            val param = parameters[key] as FloatArrayAttribute
            param.setValues(value)

        }


    }

    public  fun setFloat(key:String, value:Float)
    {
        if (parameters[key] == null)
        {

            parameters[key] = FloatUniform(programId, key, value)

        }
        else
        {
            val param = parameters[key] as FloatUniform
            param.setValue(value)

        }


    }

    public  fun setMat(key:String, value:FloatArray)
    {
        if (parameters[key] == null)
        {
            parameters[key] = MatrixUniform(programId, key, value)

        }
        else
        {
            val param = parameters[key] as MatrixUniform
            param.setValues(value)
        }


    }

    public fun setTexture(key: String, value:Int)
    {
        if (parameters[key] == null)
        {

            parameters[key] = IndexedTextureUniform(programId, key, value)

        }
        else
        {
            val param = parameters[key]as IndexedTextureUniform
            param.setValue(value)

        }

    }

    public fun setOesTexture(key: String, value: Int)
    {
        if (parameters[key] == null)
        {

            parameters[key] = TextureUniform(programId, key, value)

        }
        else
        {
            val param = parameters[key]as TextureUniform
            param.setValue(value)

        }

    }

  public   fun applyParameters()
    {

        // mutableMapOf keeps insertion order, so bindings are applied in the order their names
        // were first set.
        for (key in parameters.keys)
        {
            parameters[key]?.apply()!!

        }

    }

  public   fun draw(width:Int, height:Int)
    {
        // The viewport covers the target from the origin, width by height in pixels; parameters
        // are not applied here, so applyParameters is called separately.
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(programId)
            // A mode matching neither value draws nothing.
            if (mode == MODE_FAN)
            {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount)
            }
            else if(mode==getDefaultMode())
            {
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
            }

    }

}
