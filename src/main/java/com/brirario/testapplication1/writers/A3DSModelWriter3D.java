/*
 * Builds a 3DS-style binary model in memory as a tree of nested chunks, then copies the finished
 * bytes to the output stream. Each Chunk buffers its own payload. A parent's writeChunk copies a
 * child's header and bytes at the moment it is called, so every child must be complete before it
 * is appended, and the tree is assembled bottom-up. The material, scale and object chunks go into
 * the editor chunk, which goes into main. Main is then wrapped so that only main's bytes reach the
 * stream. Vertex, texture-coordinate and face counts come from the arrays in SerData.
 */
package com.brirario.testapplication1.writers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class A3DSModelWriter3D implements ModelWriter3D {

    /**
     * Chunk ids used as the 2-byte id in each chunk header; the other ids below are written as
     * literals.
     */
    private static final int MAIN3DS       = 0x4D4D;
    private static final int EDIT3DS       = 0x3D3D;
    private static final int EDIT_OBJECT   = 0x4000;
    private static final int OBJ_TRIMESH   = 0x4100;
    private static final int TRI_VERTEXL   = 0x4110;
    private static final int EDIT_MATERIAL = 0xAFFF;
    private static final int MAT_NAME01    = 0xA000;

    @Override
    public void write(SerData serData, OutputStream out) {
        // Used only to build the names "material0" and "surface0"; the material name appears twice
        // and both uses must stay equal.
        int block = 0;
        Chunk main = new Chunk(MAIN3DS);
        // Main's raw bytes go in before edit is appended, so they precede the editor chunk in
        // main's payload.
        main.writeHexBytes("02000a00000003000000");
        Chunk edit = new Chunk(EDIT3DS);

        // Child id is EDIT3DS plus one, 0x3D3E, holding a fixed 4-byte payload.
        Chunk ver = new Chunk(EDIT3DS+1);
        ver.writeHexBytes("03000000");
        edit.writeChunk(ver);

        Chunk mat = new Chunk(EDIT_MATERIAL);
        Chunk matname01 = new Chunk(MAT_NAME01);
        matname01.writeZString("material" + block);
        mat.writeChunk(matname01);
        Chunk chunk;
        chunk = new Chunk(0xA010);
        chunk.writeHexBytes("1100090000002d1010");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA020);
        chunk.writeHexBytes("110009000000946932");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA030);
        chunk.writeHexBytes("110009000000e5e5e5");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA040);
        chunk.writeHexBytes("3000080000001a00");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA041);
        chunk.writeHexBytes("3000080000002300");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA050);
        chunk.writeHexBytes("3000080000000000");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA052);
        chunk.writeHexBytes("3000080000000000");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA053);
        chunk.writeHexBytes("3000080000000000");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA084);
        chunk.writeHexBytes("3000080000000000");
        mat.writeChunk(chunk);
        chunk = new Chunk(0xA087);
        chunk.writeHexBytes("0000803f");
        mat.writeChunk(chunk);
        Chunk maptex00 = new Chunk(0xA200);
        Chunk filename = new Chunk(0xA300);
        // SerData's textureFilename is a final field initialised to "texture.jpg", so this is
        // always that name.
        filename.writeZString(serData.textureFilename);
        maptex00.writeChunk(filename);
        mat.writeChunk(maptex00);
        edit.writeChunk(mat);

        Chunk scale = new Chunk(0x0100);
        scale.writeHexBytes("0000803f");
        edit.writeChunk(scale);

        Chunk object = new Chunk(EDIT_OBJECT);
        object.writeZString("surface" + block);
        Chunk mesh = new Chunk(OBJ_TRIMESH);
        Chunk vl = new Chunk(TRI_VERTEXL);
        // Vertex count is coords.length / 3. For example, 12 floats give a count of 4 followed by
        // 48 bytes of little-endian floats.
        vl.writeShort(serData.coords.length/3);
        for (int i=0; i<serData.coords.length; i += 3) {
            vl.writeFloat( serData.coords[i+0] );
            vl.writeFloat( serData.coords[i+1] );
            vl.writeFloat( serData.coords[i+2] );
        }
        mesh.writeChunk( vl );

        Chunk map = new Chunk(0x4140);
        // Each pair is written as u, then 1 - v, so (0.2, 0.25) is stored as 0.2 and 0.75.
        map.writeShort( serData.texcoords.length/2 );
        for ( int i=0; i<serData.texcoords.length; i += 2 ) {
            map.writeFloat( serData.texcoords[i+0] );
            map.writeFloat( 1-serData.texcoords[i+1] );
        }
        mesh.writeChunk(map);

        Chunk mat2 = new Chunk(0x4111);
        // Writes one fixed 0x700 short per texture-coordinate pair, using the same count as the
        // mapping chunk.
        mat2.writeShort( serData.texcoords.length/2 );
        for (int i=0; i< serData.texcoords.length/2; i++) {
            mat2.writeShort(0x700);
        }
        mesh.writeChunk(mat2);

        Chunk genmat = new Chunk(0x4160);
        genmat.writeHexBytes("0000803f000000000000000000000000");
        genmat.writeHexBytes("0000803f000000000000000000000000");
        genmat.writeHexBytes("0000803f000000000000000000000000");
        mesh.writeChunk(genmat);

        Chunk vishid = new Chunk(0x4165);
        vishid.writeByte(0);
        mesh.writeChunk(vishid);

        Chunk tri = new Chunk(0x4120);
        // Each face takes 8 bytes: three index shorts plus a fixed 0x407 short. Six indices give a
        // count of 2 and 16 bytes of faces.
        tri.writeShort(serData.indexarray.length/3);
        for (int i=0; i<serData.indexarray.length; i += 3) {
            tri.writeShort(serData.indexarray[i+0]);
            tri.writeShort(serData.indexarray[i+1]);
            tri.writeShort(serData.indexarray[i+2]);
            tri.writeShort(0x407);
        }

        // The material list and smoothing chunk are nested inside the face chunk after its face
        // records. They must be appended before mesh.writeChunk(tri) copies tri's bytes.
        Chunk mat3 = new Chunk(0x4130);
        mat3.writeZString("material" + block);
        mat3.writeShort( serData.indexarray.length/3 );
        // Assigns every face, from 0 to count - 1, to the single material named above.
        for (int i=0; i< serData.indexarray.length/3; i++) {
            mat3.writeShort(i);
        }
        tri.writeChunk(mat3);

        Chunk smooth = new Chunk(0x4150);
        // Appends four fixed bytes per face, with no count prefix.
        for (int i=0; i< serData.indexarray.length/3; i++) {
            smooth.writeHexBytes("01000000");
        }
        tri.writeChunk(smooth);
        mesh.writeChunk(tri);
        object.writeChunk(mesh);

        edit.writeChunk(object);
        block++;
        main.writeChunk(edit);
        // The id-0 wrapper exists only so that main gets a header. Only the wrapper's buffer is
        // written, so id 0 never reaches the output.
        Chunk masterChunk = new Chunk(0);
        masterChunk.writeChunk(main);
        try {
            // A write failure is printed and not rethrown, so write returns normally either way.
            masterChunk.out.writeTo(out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a chunk id and an in-memory payload. A parent learns the child's size only through
     * writeChunk, which is why payloads are buffered rather than streamed.
     */
    private static class Chunk {
        private int id;
        private ByteArrayOutputStream out = new ByteArrayOutputStream();
        public Chunk(int id) {
            this.id = id;
        }
        public void writeFloat(float f) {
            writeInt(Float.floatToIntBits(f));
        }
        public void writeByte(int b) {
            out.write(b);
        }
        /**
         * Reads the string two hex digits at a time, so it must have even length; "0a00" appends
         * bytes 10 and 0.
         */
        public void writeHexBytes(String bytes) {
            for (int i=0; i<bytes.length(); i+=2) {
                int b = Integer.parseInt("" + bytes.charAt(i) + bytes.charAt(i + 1), 16);
                writeByte(b);
            }
        }
        /**
         * write(int) keeps only the low 8 bits of each char, and a zero byte terminates the
         * string.
         */
        public void writeZString(String s) {
            for (char c: s.toCharArray()) {
                out.write(c);
            }
            out.write(0);
        }
        /**
         * Little-endian, keeping only the low 16 bits: 0x1234 becomes bytes 0x34, 0x12.
         */
        public void writeShort(int s) {
            out.write(0xff & s);
            out.write( 0xff & (s>>>8) );
        }
        public void writeInt(int i) {
            out.write(0xff & i);
            out.write( 0xff & (i>>>8) );
            out.write( 0xff & (i>>>16) );
            out.write( 0xff & (i>>>24) );
        }
        /**
         * Header is the 2-byte id plus a 4-byte length of payload + 6. A child with a 4-byte
         * payload is appended as 10 bytes with length 10.
         */
        public void writeChunk(Chunk c) {
            writeShort(c.id);
            writeInt(c.out.size()+6);
            try {
                c.out.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
