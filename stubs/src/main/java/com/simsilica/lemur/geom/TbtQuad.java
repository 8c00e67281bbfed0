/*
 * Stand-in for com.simsilica.lemur.geom.TbtQuad (not the real library): a "three by three" quad
 * whose corners keep the image's corner pixels (times the scale) while the edges and centre
 * stretch to the given size.
 */
package com.simsilica.lemur.geom;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer.Type;

public class TbtQuad extends Mesh {

    public TbtQuad( float width, float height, int x1, int y1, int x2, int y2, int imageWidth, int imageHeight, float imageScale ) {
        float[] xs = {0, x1 * imageScale, width - (imageWidth - x2) * imageScale, width};
        float[] ys = {0, y1 * imageScale, height - (imageHeight - y2) * imageScale, height};
        float[] us = {0, (float)x1 / imageWidth, (float)x2 / imageWidth, 1};
        float[] vs = {0, (float)y1 / imageHeight, (float)y2 / imageHeight, 1};
        float[] pos = new float[16 * 3];
        float[] tex = new float[16 * 2];
        float[] norm = new float[16 * 3];
        for( int j = 0; j < 4; j++ ) {
            for( int i = 0; i < 4; i++ ) {
                int v = j * 4 + i;
                pos[v * 3] = xs[i];
                pos[v * 3 + 1] = ys[j];
                tex[v * 2] = us[i];
                tex[v * 2 + 1] = vs[j];
                norm[v * 3 + 2] = 1;
            }
        }
        short[] idx = new short[9 * 6];
        int k = 0;
        for( int j = 0; j < 3; j++ ) {
            for( int i = 0; i < 3; i++ ) {
                short a = (short)(j * 4 + i);
                short b = (short)(a + 1);
                short c = (short)(a + 5);
                short d = (short)(a + 4);
                idx[k++] = a;
                idx[k++] = b;
                idx[k++] = c;
                idx[k++] = a;
                idx[k++] = c;
                idx[k++] = d;
            }
        }
        setBuffer(Type.Position, 3, pos);
        setBuffer(Type.TexCoord, 2, tex);
        setBuffer(Type.Normal, 3, norm);
        setBuffer(Type.Index, 3, idx);
        updateBound();
    }
}
