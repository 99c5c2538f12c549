/*
 * Round-trips a Track object through Easy.save and Easy.load into an XML file in a temporary
 * folder, then compares field by field. The sample covers a private field in a superclass, escaped
 * and non-ASCII characters, ragged and null nested arrays, a mixed boxed array, and null and
 * nested object references.
 */
package wox.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The id field is private to the superclass, so loading must look up fields up the class
     * chain.
     */
    static class Base { private long id; }

    static class Track extends Base {
        int points; double lat; boolean closed; char mode; String name; String none;
        int[][] grid; Object[] mixed; Track next;
    }

    @Test
    public void savedObjectLoadsBackEqual() {
        Track t = new Track();
        ((Base) t).id = -7L;
        t.points = 3; t.lat = 46.0512345678; t.closed = true; t.mode = '\u00e9';
        // The name contains XML markup characters, a quote and a newline, and it must come back
        // unchanged.
        t.name = "a <b> & \"c\"\n";
        t.grid = new int[][] {{1, 2}, {}, null};
        t.mixed = new Object[] {5, "s", null, 2.5f};
        t.next = new Track();
        String path = new File(tmp.getRoot(), "t.xml").getPath();

        Easy.save(t, path);
        Track r = (Track) Easy.load(path);

        assertNotSame(t, r);
        assertEquals(-7L, ((Base) r).id);
        assertEquals(3, r.points);
        assertEquals(46.0512345678, r.lat, 0);
        assertTrue(r.closed);
        assertEquals('\u00e9', r.mode);
        assertEquals(t.name, r.name);
        assertNull(r.none);
        // assertArrayEquals compares nested arrays deeply, so the empty row and the null row are
        // checked as well.
        assertArrayEquals(t.grid, r.grid);
        assertArrayEquals(t.mixed, r.mixed);
        // A default char of zero on the nested Track must also survive the round trip.
        assertEquals('\0', r.next.mode);
        assertNull(r.next.next);
    }
}
