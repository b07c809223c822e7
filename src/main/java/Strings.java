import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Text tables and resource sections. A text resource holds one text per line, and the line number
 * is the key. A section (such as "font" or "sound") is a text resource whose lines are its entries.
 */
public final class Strings {

    static String[] section = null;

    /** Reads resource "/" + name into one String per line. */
    static String[] loadText(String name, String encoding) throws Exception {
        InputStream in = ResourceLoader.openResource(Strings.class, "/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads until the end of the stream, where read gives -1.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        String text = new String(bytes.toByteArray(), encoding);
        Vector lines = new Vector();
        int start = 0;
        // The <= makes a trailing newline give a final empty line, and empty text gives one empty
        // line. Line numbers always stay the keys.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Lines may end with "\r\n".
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    static String getText(int key, String[] table) {
        return table[key];
    }

    static void beginSection(String name) throws Exception {
        // This replaces the previous section. GetText(entry) and readImage read only the latest
        // one.
        section = loadText(name, "UTF-8");
    }

    static String getText(int entry) {
        return section[entry];
    }

    /** The entry names an image: a font's glyph sheet. */
    static Image readImage(int entry) throws Exception {
        // The entry is a resource path, as Image.createImage(String) takes.
        return Image.createImage(section[entry]);
    }
}
