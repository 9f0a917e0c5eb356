package ai.magnifier.shader

import ai.magnifier.gl.GlHelper
import ai.magnifier.binding.FloatArrayAttribute as FloatArrayParameter
import ai.magnifier.binding.FloatUniform as FloatParameter
import ai.magnifier.binding.MatrixUniform as MatParameter
import ai.magnifier.binding.TextureUniform as OESTextureParameter
import ai.magnifier.binding.ShaderVariable
import ai.magnifier.binding.IndexedTextureUniform as TextureParameter
import android.opengl.GLES20

open class ShaderProgram
{



    companion object
    {
        private val MODE_FAN = 0x0000;
        private var MODE_STRIP=0x0001
        fun getDefaultMode():Int
        {
            return MODE_STRIP;
        }
    }
    private var programId = 0

    constructor (vertexShader:String, fragmentShader:String)
    {
        vertexShaderSource = vertexShader
        fragmentShaderSource = fragmentShader
    }

    private var vertexShaderSource:String
    private var fragmentShaderSource:String

 private val parameters = mutableMapOf<String, ShaderVariable>()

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

        GLES20.glLinkProgram(programId)
        GlHelper.companion.checkGlError()

    }

   public fun  setFloats(key: String, value: FloatArray)
    {
        if (parameters[key] == null)
        {

            parameters[key] = FloatArrayParameter(programId, key, value)

        }
        else
        {
            val param = parameters[key] as FloatArrayParameter
            param.setValues(value)

        }


    }

    public  fun setFloat(key:String, value:Float)
    {
        if (parameters[key] == null)
        {

            parameters[key] = FloatParameter(programId, key, value)

        }
        else
        {
            val param = parameters[key] as FloatParameter
            param.setValue(value)

        }


    }

    public  fun setMat(key:String, value:FloatArray)
    {
        if (parameters[key] == null)
        {
            parameters[key] = MatParameter(programId, key, value)

        }
        else
        {
            val param = parameters[key] as MatParameter
            param.setValues(value)
        }


    }

    public fun setTexture(key: String, value:Int)
    {
        if (parameters[key] == null)
        {

            parameters[key] = TextureParameter(programId, key, value)

        }
        else
        {
            val param = parameters[key]as TextureParameter
            param.setValue(value)

        }

    }

    public fun setOesTexture(key: String, value: Int)
    {
        if (parameters[key] == null)
        {

            parameters[key] = OESTextureParameter(programId, key, value)

        }
        else
        {
            val param = parameters[key]as OESTextureParameter
            param.setValue(value)

        }

    }

  public   fun applyParameters()
    {

        for (key in parameters.keys)
        {
            val x= parameters[key];
            x?.apply()!!

        }

    }

  public   fun draw(width:Int, height:Int)
    {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(programId)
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
