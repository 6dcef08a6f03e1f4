/*
 * Checks that GsonDataConvertor parses text and byte streams into Mapper and Array wrappers that
 * serialize back to the same text, non-ASCII included, and binds beans and lists by field name.
 */
package com.dranonex.data.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ejlchina.data.Array;
import com.ejlchina.data.Mapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class GsonDataConvertorTest {
    private final GsonDataConvertor convertor = new GsonDataConvertor();

    /**
     * Package-private fields without accessors; the JSON keys fill them by field name.
     */
    public static class Course {
        String name;
        int version;
    }

    @Test
    public void wrapsJsonInMappersAndArraysAndSerializesThemAsTheyAre() {
        Mapper mapper = convertor.toMapper("{\"name\":\"physics\",\"data\":{\"pid\":\"A1\"}}");
        assertEquals("A1", mapper.getMapper("data").getString("pid"));
        assertEquals("{\"name\":\"physics\",\"data\":{\"pid\":\"A1\"}}", convertor.serialize(mapper));
        // The charset is given explicitly, so the UTF-8 bytes of the second element decode back to
        // the same character.
        Array array = convertor.toArray(new ByteArrayInputStream("[1,\"二\"]".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertEquals("二", array.getString(1));
        assertEquals("[1,\"二\"]", convertor.serialize(array));
    }

    @Test
    public void convertsBeansAndFixedSizeLists() {
        Course course = convertor.toBean(Course.class, "{\"name\":\"chem\",\"version\":3}");
        assertEquals(3, course.version);
        assertEquals("{\"name\":\"chem\",\"version\":3}", convertor.serialize(course));
        List<Course> courses = convertor.toList(Course.class, "[{\"name\":\"a\"},{\"name\":\"b\"}]");
        assertEquals("b", courses.get(1).name);
        // The returned list refuses add, so a caller must copy it before changing it.
        assertThrows(UnsupportedOperationException.class, () -> courses.add(new Course()));
    }
}
