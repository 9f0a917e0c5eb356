/*
 * Zooms the image by moving the shared texture coordinates inward by an equal offset. It then
 * passes the 12 resulting floats to the a_TextureCoordinates attribute.
 */
package ai.magnifier.shader;

import ai.magnifier.Globals;

import java.util.ArrayList;
import java.util.List;

public final class ScaleShaderProgram extends ShaderProgram {
    public final void setScale(float scale) {
        List<Float> coordinates = new ArrayList<>();
        // Example: scale 2 gives (1 - 0.5) / 2 = 0.25, so a component at 0 given +offset becomes
        // 0.25 and one at 1 given -offset becomes 0.75. Scale 1 gives 0 and leaves the coordinates
        // unchanged; a scale below 1 gives a negative offset.
        float offset = (1 - (1.0f / scale)) / 2;
        // Each index gets the offset added or subtracted in a fixed pattern: added at 0, 1, 2, 6,
        // 7, 11 and subtracted at 3, 4, 5, 8, 9, 10.
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[0] + offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[1] + offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[2] + offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[3] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[4] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[5] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[6] + offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[7] + offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[8] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[9] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[10] - offset);
        coordinates.add(Globals.INSTANCE.getTextureCoordinates()[11] + offset);
        // The list is converted to a float array because setFloats takes a primitive array.
        setFloats("a_TextureCoordinates", kotlin.collections.CollectionsKt.toFloatArray(coordinates));
    }

    public ScaleShaderProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
