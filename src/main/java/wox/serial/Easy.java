package wox.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *
 * This class simplifies saving objects to and loading them from XML files.
 *
 * Usage:
 *
 * Easy.save(object, "file.xml");
 * object = Easy.load("file.xml");

 *
 */
public class Easy {

    /**
     * Any failure is only printed; the caller gets no signal that the file was not written.
     */
    public static void save(Object the_object, String file_path) {
        try {
            Element root_node = new SimpleWriter().write(the_object);
            XMLOutputter xml_out = new XMLOutputter();
            // UTF-8, the encoding that load assumes for XML without a declaration
            try (Writer the_file = new OutputStreamWriter(new FileOutputStream(file_path), "UTF-8")) {
                xml_out.output(root_node, the_file);
            }
            System.out.println("Saved object to " + file_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, including a missing file or malformed XML, so callers must
     * check for null.
     */
    public static Object load(String file_path) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Resolve external entities and DTDs to nothing so no outside resources are read
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The stream is read as raw bytes, so the parser takes the encoding from the XML
            // declaration.
            Document doc;
            try (FileInputStream in = new FileInputStream(file_path)) {
                doc = builder.build(in);
            }
            Element root = doc.getRootElement();
            return new SimpleReader().read(root);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
