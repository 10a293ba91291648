package com.brirario.testapplication1.writers;

import java.util.List;

/**
 * Represents contiguous block of 3D model
 */
public interface ModelBlock3D {

    /**
     * Each block carries its own triangles, vertexes and one texture.
     */
    List<Triangle> getTriangles();

    List<Vertex> getVertexes();

    Texture getTexture();

}
