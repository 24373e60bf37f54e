// Stand-in for pl.maciejwalkowiak's plist serializer (not served by any registry): writes an object's
// public fields as an XML property list, one <key> per field name. Null fields are left out. Strings
// are written as given, not escaped: the caller (PlistManager.savePlist) encodes the preset name
// itself before the call.
package pl.maciejwalkowiak.plist;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

public class PlistSerializerImpl {

    public String toXmlPlist(Object obj) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" ");
        sb.append("\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        sb.append("<dict>\n");
        for (Field field : obj.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            final Object value;
            try {
                value = field.get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value != null) {
                sb.append("<key>").append(field.getName()).append("</key>\n");
                appendValue(sb, value);
            }
        }
        sb.append("</dict>\n");
        sb.append("</plist>\n");
        return sb.toString();
    }

    private void appendValue(StringBuilder sb, Object value) {
        if (value instanceof Boolean) {
            sb.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Float || value instanceof Double) {
            sb.append("<real>").append(value).append("</real>\n");
        } else if (value instanceof Number) {
            sb.append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof List) {
            sb.append("<array>\n");
            for (Object item : (List<?>) value) {
                if (item != null) {
                    appendValue(sb, item);
                }
            }
            sb.append("</array>\n");
        } else {
            sb.append("<string>").append(value).append("</string>\n");
        }
    }
}
