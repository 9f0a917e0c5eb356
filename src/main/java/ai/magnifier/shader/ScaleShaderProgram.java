package ai.magnifier.shader;

import ai.magnifier.Globals;

import java.util.ArrayList;
import java.util.Collection;

public final class ScaleShaderProgram extends ShaderProgram {
    public final void setScale(float scale) {
        ArrayList arrayList = new ArrayList();
        // offset = (1 - 1/scale) / 2. For scale 2 it is 0.25, so the 0..1 range narrows to
        // 0.25..0.75 and the centre half fills the view. Scale 1 gives 0.
        float offset = (1 - (1.0f / scale)) / 2;
        // The +/- signs follow the corner order of the 12 global coordinates; reordering them
        // breaks the zoom.
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[0] + offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[1] + offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[2] + offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[3] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[4] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[5] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[6] + offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[7] + offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[8] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[9] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[10] - offset));
        arrayList.add(Float.valueOf(Globals.INSTANCE.getTextureCoordinates()[11] + offset));
        setFloats("a_TextureCoordinates", kotlin.collections.CollectionsKt.toFloatArray((Collection) arrayList));
    }

    public ScaleShaderProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
