/*
 * Exposes a 3D model as a list of ModelBlock3D blocks.
 */
package com.brirario.testapplication1.writers;

import java.util.List;

public interface ModelData3D {

    List<ModelBlock3D> getBlocks();

}
