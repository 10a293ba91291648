package com.brirario.testapplication1.writers;

/**
 * One vertex of a ModelBlock3D.
 */
public interface Vertex {

}
