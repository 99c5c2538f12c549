/*
 * Checks that LocationUpdatesService.deserialize fills a new instance from XML whose root names
 * the class and whose child elements name fields, including the private name field, then reads
 * both back.
 */
package com.jalvazo.camaliot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeserializeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static class Foo {
        public int count;
        private String name;
    }

    @Test
    public void readsFieldsIntoNewObject() throws Exception {
        File file = tmp.newFile("foo.xml");
        Files.write(file.toPath(), "<Foo><count>3</count><name>x</name></Foo>".getBytes(StandardCharsets.UTF_8));

        // The class is passed in, and the result comes back typed as Foo.
        Foo foo = LocationUpdatesService.deserialize(Foo.class, file.getPath());

        assertEquals(3, foo.count);
        assertEquals("x", foo.name);
    }
}
