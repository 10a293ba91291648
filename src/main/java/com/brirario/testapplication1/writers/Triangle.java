package com.brirario.testapplication1.writers;

/**
 * One triangle of a ModelBlock3D.
 */
public interface Triangle {

}
