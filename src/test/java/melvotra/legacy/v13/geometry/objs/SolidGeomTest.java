/*
 * Checks that a legacy SolidGeom, written with Java serialization and read back, arrives as the
 * current SolidGeom. This holds when it wraps a polygon or a transformed node. It arrives as null
 * when it wraps a non-geometry object or nothing. readBack does the in-memory round trip, and the
 * test inspects what comes out.
 */
package melvotra.legacy.v13.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.Polygon;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.MatrixTransform;

class SolidGeomTest
{
    /**
     * Wraps any object in a legacy SolidGeom, serializes it to bytes and deserializes it; the
     * caller casts the result to the current type or expects null.
     */
    static Object readBack(Object wrapped) throws Exception
    {
        SolidGeom s = new SolidGeom();
        s.geom = wrapped;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it, so the byte array read at the end holds the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(s);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void readsBackAsCurrentSolidGeom() throws Exception
    {
        Polygon p = new Polygon(new Point3d[] {new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0)});
        Polygon g = (Polygon)((melvotra.geometry.objs.SolidGeom)readBack(p)).geom;
        assertEquals(new Point3d(1, 1, 0), g.getPoint(0, 2));
        Matrix4d up = new Matrix4d();
        // Matrix4d.set(Vector3d) gives identity rotation plus translation, so the triangle's
        // corner (1,1,0) becomes the box maximum (1,1,5).
        up.set(new Vector3d(0, 0, 5));
        Object n = readBack(GeomNodeUtil.newNode(new MatrixTransform(up), p));
        AABox box = new AABox();
        ((melvotra.geometry.objs.SolidGeom)n).getBoundingBox(box);
        assertEquals(new Point3d(1, 1, 5), box.max);
        // A string payload and a null payload both read back as null.
        assertNull(readBack("other"));
        assertNull(readBack(null));
    }
}
