package unnamed;

import java.nio.FloatBuffer;

/**
 * Holds OpenGL buffers and metadata for a mesh primitive.
 */
public final class PrimitiveBuffers {

    /**
     * Number of vertices in the primitive.
     */
    public final int vertexCount;

    /**
     * Vertex positions buffer.
     */
    public final FloatBuffer positions;

    /**
     * Vertex normals buffer.
     */
    public final FloatBuffer normals;

    /**
     * GL drawing mode for the primitive.
     */
    public final byte drawMode;

    /**
     * Positions hold three floats per vertex, so 36 floats give 12 vertices. Any leftover floats
     * beyond a multiple of 3 are ignored in the count.
     */
    public PrimitiveBuffers(MeshData meshData) {
        final float[] positionsData = (float[]) meshData.positions;
        vertexCount = positionsData.length / 3;
        this.positions = BufferUtil.createFloatBuffer(positionsData);
        this.normals = BufferUtil.createFloatBuffer((float[]) meshData.normals);

        // Every mode other than 1 or 2, including unknown values, draws separate triangles.
        switch (meshData.mode) {
            case 1:
                drawMode = 5; // GL_TRIANGLE_STRIP
                break;
            case 2:
                drawMode = 6; // GL_TRIANGLE_FAN
                break;
            case 0:
            default:
                drawMode = 4; // GL_TRIANGLES
                break;
        }
    }
}
