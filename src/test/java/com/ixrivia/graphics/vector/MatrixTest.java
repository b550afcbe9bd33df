package com.ixrivia.graphics.vector;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatrixTest {

    @Test
    public void matricesComposeInnerFirst() {
        double[] outer = GraphicObject.translate(new double[] { 1, 0, 0, 1, 0, 0 }, 10, 20);
        double[] inner = { 0, 1, -1, 0, 3, 0 }; // a quarter turn, then 3 along x
        double[] m = GraphicObject.multipleMatrix(outer, inner);
        // (1, 2): the quarter turn gives (-2, 1), the shift (1, 1), then outer (11, 21)
        assertArrayEquals(new double[] { 11, 21 }, GraphicObject.transformPoint(m, 1, 2), 1e-12);
        assertArrayEquals(m, GraphicObject.transform(outer, 0, 1, -1, 0, 3, 0), 0);
        double[] back = GraphicObject.transformPoint(GraphicObject.reverseMatrix(m), 11, 21);
        assertArrayEquals(new double[] { 1, 2 }, back, 1e-12);
        assertArrayEquals(new double[] { 1, 0, 0, 1, 10, 20 }, outer, 0); // not changed in place
        // a group's transform applies inside the matrix it has: rotate 90 after translate
        GraphicGroup g = new GraphicGroup();
        g.translate(10, 20);
        g.rotate(90);
        assertArrayEquals(new double[] { 10, 21 }, GraphicObject.transformPoint(g.matrix, 1, 0), 1e-12);
    }

    @Test
    public void groupCloneKeepsPaint() {
        GraphicGroup g = new GraphicGroup();
        g.fill = new OpaqueColor.Grayscale(0.5);
        g.stroke = new StrokeSpec();
        GraphicGroup c = (GraphicGroup) g.clone();
        assertSame(g.fill, c.fill);
        assertSame(g.stroke, c.stroke);
    }
}
