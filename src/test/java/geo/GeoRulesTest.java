/*
 * Each test checks one rule of the map-data helpers with inline input and exact expected output.
 * The rules cover CRC-32 checksums, delta-compressed point columns, polygon area and
 * point-in-polygon tests, feature serialisation, rectangle clipping, tile ranges, point-list size
 * and line simplification.
 */
package geo;

import static org.junit.Assert.*;

import geometry.PolygonUtil;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import org.junit.Test;

public class GeoRulesTest {

    @Test
    public void crc32MatchesTheStandardCheckValueAndGivesZeroOnAReadError() {
        // "123456789" is the usual CRC-32 check input and 0xCBF43926 its standard check value; a
        // stream whose read throws must give 0 instead.
        byte[] text = "123456789".getBytes();
        assertEquals(0xCBF43926, Crc32.getInstance().computeChecksum(new ByteArrayInputStream(text), 9));
        InputStream broken = new InputStream() {
            @Override
            public int read() {
                throw new IllegalStateException();
            }
        };
        assertEquals(0, Crc32.getInstance().computeChecksum(broken, 4));
    }

    @Test
    public void interleavedPointsOfMixedDeltaWidthsReadBack() {
        int n = 80;
        int[] xy = new int[2 * n];
        // x gets v and y gets -v. Deltas of 3 and -128 alternate up to i 65, then come 40000 four
        // times and then -300, so the deltas range from the low end of a signed byte to past 16
        // bits.
        for (int i = 0, v = 1000; i < n; i++) {
            xy[2 * i] = v;
            xy[2 * i + 1] = -v;
            v += i < 66 ? (i % 2 == 0 ? 3 : -128) : (i < 70 ? 40000 : -300);
        }
        // Offset 0 with stride 2 picks the x values, and offset 1 picks the y values, of the same
        // interleaved array.
        byte[] xs = PointCodec.writeCompressedPoints(xy, 0, 2);
        byte[] ys = PointCodec.writeCompressedPoints(xy, 1, 2);
        int[] read = new int[2 * n];
        assertTrue(PointCodec.readCompressedPoints(new DataInputStream(new ByteArrayInputStream(xs)), read, 0, 2, n));
        assertTrue(PointCodec.readCompressedPoints(new DataInputStream(new ByteArrayInputStream(ys)), read, 1, 2, n));
        assertArrayEquals(xy, read);
        // Asking for 81 points from a stream that holds 80 must report false.
        assertFalse(PointCodec.readCompressedPoints(new DataInputStream(new ByteArrayInputStream(xs)), read, 0, 2, n + 1));
    }

    @Test
    public void polygonAreaIsInAcresWhateverTheWinding() {
        // 1000 m by 1000 m at the equator is 247.105 acres.
        double dLon = 1000 / 111319.49, dLat = 1000 / 110574.27;
        // 1000 m over the metres per degree of longitude and of latitude at the equator makes a 1
        // km² square, 247.105 acres; listed the other way round and closed, it must give the same
        // area.
        double[][] square = {{0, 0}, {dLon, 0}, {dLon, dLat}, {0, dLat}};
        assertEquals(247.105, Projection.polygonArea(square), 0.05);
        double[][] reversedAndClosed = {{0, 0}, {0, dLat}, {dLon, dLat}, {dLon, 0}, {0, 0}};
        assertEquals(247.105, Projection.polygonArea(reversedAndClosed), 0.05);
    }

    @Test
    public void aPointInsideARectangleIsInsideItsOutline() {
        int[] xs = {100, 300, 300, 100, 100}, ys = {100, 100, 400, 400, 100}; // closed, two vertical edges
        assertTrue(PolygonUtil.isInsidePolygon(xs, ys, 5, 200, 250));
        assertFalse(PolygonUtil.isInsidePolygon(xs, ys, 5, 50, 250));
        assertFalse(PolygonUtil.isInsidePolygon(xs, ys, 5, 350, 250));
    }

    @Test
    public void anOpenPolygonCountsItsClosingEdgeAndATouchedVertex() {
        int[] xs = {0, 100, 50}, ys = {0, 0, 100}; // open, its closing edge is not horizontal
        // At y 80 the triangle spans x 40 to 60, so (5,80) lies left of the unlisted closing edge
        // from (50,100) to (0,0) and is outside only if that edge counts.
        assertTrue(PolygonUtil.isInsidePolygon(xs, ys, 3, 50, 30));
        assertFalse(PolygonUtil.isInsidePolygon(xs, ys, 3, 5, 80));
        int[] tx = {0, 100, 100}, ty = {0, 50, 100}; // the ray from (50, 100) only touches the top vertex
        assertFalse(PolygonUtil.isInsidePolygon(tx, ty, 3, 50, 100));
    }

    @Test
    public void aLabelWithALongTextFormatLeavesTheNextFeatureReadable() {
        geo.feature.StyledLabelFeature styled = new geo.feature.StyledLabelFeature();
        styled.textFormat = app.json.JsonItem.createArray();
        // The feature written after this one reads back only if reading the long text format
        // consumes exactly the bytes that writing it produced.
        for (int i = 0; i < 20; i++) styled.textFormat.addArray(null).putString("id", "photo-00000000000" + i);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        styled.writeTo(new java.io.DataOutputStream(out));
        new geo.feature.NamedPointFeature(7, 8, "next").writeTo(new java.io.DataOutputStream(out));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(geo.feature.Feature.read(in) instanceof geo.feature.StyledLabelFeature);
        assertEquals("next", ((geo.feature.NamedPointFeature) geo.feature.Feature.read(in)).label);
    }

    @Test
    public void polygonsAreClippedToTheRectangle() {
        RectClipper clip = new RectClipper(10, 10, 30, 30);
        int[] inside = {11, 11, 29, 11, 29, 29, 11, 11};
        // An outline wholly inside comes back as the very same array, not a copy.
        assertSame(inside, clip.clipPolyline(inside));
        assertArrayEquals(new int[] {30, 20, 30, 30, 20, 30, 20, 20, 30, 20},
                clip.clipPolyline(new int[] {20, 20, 40, 20, 40, 40, 20, 40, 20, 20}));
        // The edge from (40,15) to (15,25) meets x 30 at 0.4 of its length, where y is 15 + 0.4 ×
        // 10 = 19, which gives the vertex (30,19).
        assertArrayEquals(new int[] {30, 15, 30, 19, 15, 25, 15, 15, 30, 15},
                clip.clipPolyline(new int[] {15, 15, 40, 15, 15, 25, 15, 15}));
        assertArrayEquals(new int[] {30, 10, 30, 30, 10, 30, 10, 10, 30, 10},
                clip.clipPolyline(new int[] {0, 0, 40, 0, 40, 40, 0, 40, 0, 0}));
        assertNull(clip.clipPolyline(new int[] {40, 40, 50, 40, 50, 50, 40, 40}));
        assertArrayEquals(new int[] {20, 0, 20, 20, 0, 20, 0, 0, 20, 0}, // the corner at the origin stays
                new RectClipper(0, 0, 20, 20).clipPolyline(new int[] {-10, -10, 30, -10, 30, 30, -10, 30, -10, -10}));
    }

    @Test
    public void aLineKeepsEverySegmentThatReachesIntoTheTile() {
        // segments: leaving the tile, outside, crossing it with both ends outside, outside
        geo.feature.PointsFeature line = new geo.feature.PointsFeature();
        // The segment from (150,150) to (-50,-50) follows y = x through the tile, so it forms the
        // second run even though both its ends lie outside.
        line.setPoints(new int[] {50, 50, 150, 50, 150, 150, -50, -50, -50, 200});
        // runs as (first point, last point)
        assertEquals("2 [0,1] [2,3] ", line.findRanges(new geometry.Rect2(0, 0, 100, 100)).toString());
    }

    @Test
    public void aLongPointListWritesAsManyPointsAsItsCountSays() {
        geo.feature.PointList list = new geo.feature.PointList();
        for (int i = 0; i < 300; i++) list.addPoint(i, i + 1);
        byte[] bytes = list.toBytes();
        // The count takes one byte, so 300 points cap at 255, each written in 8 bytes: 1 + 8 × 255
        // = 2041.
        assertEquals(255, bytes[0] & 0xFF);
        assertEquals(1 + 8 * 255, bytes.length);
    }

    @Test
    public void aBendFarOffALongLineIsKept() {
        // 20000 off a line 300000 long: the distance squared is 4e8
        assertEquals(4e8, geo.feature.PolylineSimplifier.pointSegmentDistSq(150000, 20000, 0, 0, 300000, 0), 1);
        assertEquals(20000, geometry.Line.pointToLineDistance(150000, 20000, 0, 0, 300000, 0), 1e-6);
        geo.feature.PolylineSimplifier line = new geo.feature.PolylineSimplifier();
        line.setPoints(new int[] {0, 0, 150000, 20000, 300000, 0});
        // The middle point lies 20000 off the chord, far beyond the 4 passed to simplify, so all
        // three indices stay.
        line.simplify(4);
        assertArrayEquals(new int[] {0, 1, 2}, line.getKeptIndices());
    }
}
