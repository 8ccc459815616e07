/*
 * Builds an rtree DataBlock over a fixed bounding rectangle and collects features into it through
 * addVector. writeTo serializes it as the fixed header, a four-byte length, then the block bytes.
 */
package gps.track;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.GameEngine;

import geometry.Rect2;

import geo.feature.Feature;

import rtree.DataBlock;

public class GpsVectorFile {
    public DataBlock vectorFile = null;

    public GpsVectorFile(Rect2 bounds, int blockSize) {
        this.vectorFile = new DataBlock(bounds, blockSize);
    }

    public boolean addVector(Feature vector, int pxSize) {
        return this.vectorFile.add(vector, pxSize);
    }

    public void writeTo(DataOutputStream dos) throws IOException {
        dos.write("SELTEVAN_VECTOR_V1..............VDAT".getBytes()); // 32 header bytes (the last is the verified flag), then the VDAT tag
        ByteArrayOutputStream buffer  =new ByteArrayOutputStream();
        DataOutputStream output  =new DataOutputStream(buffer);
        this.vectorFile.write(output);
        // The block goes to memory first so its length can precede it in the stream.
        byte[] bytes = buffer.toByteArray();
        buffer.close();
        GameEngine.logWarning("BlockFile Len "+bytes.length);
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.flush();
    }
}
