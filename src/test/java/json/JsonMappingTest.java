/*
 * Round-trips objects through JsonSerializer and JsonConverter. The cases are a nested class with
 * every supported field kind, top-level scalars and typed set fields, plus shapes the converter
 * must reject with IllegalArgumentException.
 */
package json;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class JsonMappingTest {

    enum Kind { HIKE, RIDE }

    /**
     * id sits in a superclass, so the expected text shows that inherited fields are written too.
     */
    static class Base {
        long id;
    }

    /**
     * Trip carries one field of each kind the mapper handles, including a Trip nested in itself.
     */
    static class Trip extends Base {
        String name;
        int count;
        double km;
        boolean done;
        Kind kind;
        Date start;
        List<Integer> legs;
        Map<String, Long> marks;
        Set<String> labels;
        String[] tags;
        Trip child;
        String note = "kept";
    }

    @Test
    public void objectGoesToJsonTextAndBack() {
        Trip t = new Trip();
        t.id = 7;
        t.name = "Ridge \"A\"";
        t.count = 3;
        t.km = 12.5;
        t.done = true;
        t.kind = Kind.RIDE;
        t.start = new Date(1600000000000L);
        t.legs = Arrays.asList(4, 5);
        t.marks = new LinkedHashMap<String, Long>();
        t.marks.put("top", 5000000000L);
        t.labels = new HashSet<String>(Arrays.asList("x", "y"));
        t.tags = new String[] {"a", "b"};
        t.child = new Trip();
        t.child.name = "leg";
        // A null field is left out of the text, unlike the child's untouched note, which is
        // written as "kept".
        t.note = null;

        String text = JsonSerializer.toJson(t);
        // Keys come out in alphabetical order and null fields, such as the child's kind, are left
        // out. The Date is written as epoch milliseconds, 5000000000 stays a long past the int
        // range, and the quotes in the name are escaped.
        assertEquals("{\"child\":{\"count\":0,\"done\":false,\"id\":0,\"km\":0.0,\"name\":\"leg\",\"note\":\"kept\"},"
                + "\"count\":3,\"done\":true,\"id\":7,\"kind\":\"RIDE\",\"km\":12.5,\"labels\":[\"x\",\"y\"],\"legs\":[4,5],"
                + "\"marks\":{\"top\":5000000000},\"name\":\"Ridge \\\"A\\\"\",\"start\":1600000000000,\"tags\":[\"a\",\"b\"]}", text);

        Trip back = (Trip) JsonConverter.fromJson(text, Trip.class);
        assertEquals(7, back.id);
        assertEquals("Ridge \"A\"", back.name);
        assertEquals(3, back.count);
        assertEquals(12.5, back.km, 0);
        assertTrue(back.done);
        assertEquals(Kind.RIDE, back.kind);
        assertEquals(t.start, back.start);
        assertEquals(t.legs, back.legs);
        assertEquals(Long.valueOf(5000000000L), back.marks.get("top"));
        assertEquals(t.labels, back.labels);
        assertArrayEquals(t.tags, back.tags);
        assertEquals("leg", back.child.name);
        // A key absent from the text leaves the constructed value.
        assertEquals("kept", back.note);
    }

    @Test
    public void scalarsAreQuotedAndPlainTextIsReadIntoTheAskedType() {
        assertNull(JsonSerializer.toJson(null));
        assertEquals("\"a\\\"b\\n\"", JsonSerializer.toJson("a\"b\n"));
        // At top level a number is written as a quoted string, and the map key 1 becomes the text
        // "1".
        assertEquals("\"42\"", JsonSerializer.toJson(42));
        assertEquals("{\"1\":\"one\"}", JsonSerializer.toJson(Collections.singletonMap(1, "one")));
        assertEquals("[\"HIKE\",null]", JsonSerializer.toJson(Arrays.asList(Kind.HIKE, null)));

        assertNull(JsonConverter.fromJson("", Integer.class));
        // Surrounding spaces are trimmed, 3.7 read as int truncates to 3, and "xy" read as char
        // gives its first letter.
        assertEquals(Integer.valueOf(42), JsonConverter.fromJson(" 42 ", Integer.class));
        assertEquals(Integer.valueOf(3), JsonConverter.fromJson("3.7", int.class));
        assertEquals(Boolean.TRUE, JsonConverter.fromJson("true", boolean.class));
        assertEquals(Character.valueOf('x'), JsonConverter.fromJson("xy", char.class));
        assertEquals(Kind.HIKE, JsonConverter.fromJson("HIKE", Kind.class));
    }

    static class Sets {
        java.util.SortedSet<String> sorted;
        java.util.LinkedHashSet<Integer> linked;
    }

    @Test
    public void sortedAndLinkedSetFieldsGetTheirOwnKind() {
        // Each set field is filled by its declared kind: the SortedSet orders b, a as [a, b], and
        // the LinkedHashSet keeps 3, 1, 2 as given.
        Sets back = (Sets) JsonConverter.fromJson("{\"sorted\":[\"b\",\"a\"],\"linked\":[3,1,2]}", Sets.class);
        assertEquals("[a, b]", back.sorted.toString());
        assertEquals("[3, 1, 2]", back.linked.toString());
    }

    static class Raw {
        /**
         * Declared without a type argument, so the converter has no element type for the items.
         */
        List items;
    }

    @Test
    public void unreadableShapesThrow() {
        try {
            JsonConverter.fromJson("{\"items\":[1]}", Raw.class);
            fail("a raw List has no element type");
        } catch (IllegalArgumentException expected) {
        }
        try {
            JsonConverter.fromJson("WALK", Kind.class);
            fail("unknown enum name");
        } catch (IllegalArgumentException expected) {
        }
    }
}
