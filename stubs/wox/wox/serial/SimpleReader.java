// Stand-in for the WOX serializer's wox.serial.SimpleReader (WOX is served by no registry here).
// Reads the XML that SimpleWriter writes back into a new object of the same class (no-argument constructor).
package wox.serial;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class SimpleReader {

    // classes written as their text (primitive fields and array items come boxed)
    private static final List<Class<?>> TEXT = Arrays.asList(String.class, Character.class, Boolean.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

    static boolean isText(Class<?> type) {
        return TEXT.contains(type);
    }

    public Object read(Element el) throws Exception {
        if (el.getName().equals("null")) {
            return null;
        }
        // the context loader also sees classes of a child loader (Robolectric's sandbox, jshell)
        Class<?> type = Class.forName(el.getAttributeValue("type"), true,
                Thread.currentThread().getContextClassLoader());
        List<?> children = el.getChildren();
        if (type == String.class) {
            return el.getText();
        } else if (type == Character.class) {
            return (char) Integer.parseInt(el.getText());
        } else if (isText(type)) {
            // Integer.valueOf(String), Double.valueOf(String), Boolean.valueOf(String), ...
            return type.getMethod("valueOf", String.class).invoke(null, el.getText());
        } else if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), children.size());
            for (int i = 0; i < children.size(); i++) {
                Array.set(array, i, read((Element) children.get(i)));
            }
            return array;
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object ob = constructor.newInstance();
        for (Object o : children) {
            Element child = (Element) o;
            Field f = field(type, child.getAttributeValue("name"));
            f.setAccessible(true);
            f.set(ob, read(child));
        }
        return ob;
    }

    // the field of that name, declared in type or a superclass
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
