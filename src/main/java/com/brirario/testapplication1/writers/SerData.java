/*
 * Loads model arrays from a Java serialization stream: a leading short, then texture coordinates,
 * vertex coordinates and triangle indices as float[], float[] and short[], in that order. The
 * ObjectInputStream subclass resolves only float[] and short[] class descriptors and refuses proxy
 * classes, so any other type fails with InvalidClassException. Any failure, such as a wrong array
 * type or a short stream, is printed and rethrown as a RuntimeException.
 */
package com.brirario.testapplication1.writers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SerData {

    public final String textureFilename = "texture.jpg";
    public final float[] texcoords;
    public final float[] coords;
    public final short[] indexarray;

    public SerData(InputStream in) {
        try {
            ObjectInputStream stream = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // "[F" and "[S" are the JVM names for float[] and short[].
                    if (!"[F".equals(name) && !"[S".equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in stream");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in stream");
                }
            };
            // leading header value, read and ignored
            stream.readShort();
            texcoords = (float[]) stream.readObject();
            coords = (float[]) stream.readObject();
            indexarray = (short[]) stream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
