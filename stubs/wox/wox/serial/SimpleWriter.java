// Stand-in for the WOX serializer's wox.serial.SimpleWriter (WOX is served by no registry here).
// Writes an object's fields as XML (jdom 1.x); SimpleReader reads it back. Layout, one element a value:
//   <object type="pkg.Cls"> <object name="field" type="java.lang.Integer">3</object> <null name="other"/> </object>
// Primitives, boxes and Strings hold their text (a char its code); arrays (type "[I", ...) hold one element per item.
package wox.serial;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jdom.Element;

public class SimpleWriter {

    public Element write(Object ob) throws IllegalAccessException {
        if (ob == null) {
            return new Element("null");
        }
        Class<?> type = ob.getClass();
        Element el = new Element("object");
        el.setAttribute("type", type.getName());
        if (SimpleReader.isText(type)) {
            // a char as its code: '\0', a char field's default, is no legal XML text
            el.setText(ob instanceof Character ? String.valueOf((int) (Character) ob) : ob.toString());
        } else if (type.isArray()) {
            for (int i = 0; i < Array.getLength(ob); i++) {
                el.addContent(write(Array.get(ob, i)));
            }
        } else {
            // own and inherited instance fields
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    Element child = write(f.get(ob));
                    child.setAttribute("name", f.getName());
                    el.addContent(child);
                }
            }
        }
        return el;
    }
}
