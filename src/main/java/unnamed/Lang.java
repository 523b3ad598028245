/*
 * Keeps one shared table of labels: load reads a whole stream as UTF-8 text into it, get looks a
 * key up, and format fills numbered marks in a pattern.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The label table, read from .pak files: UTF-8, one key=value a line.
 */
public class Lang {
    public static Hashtable strings = new Hashtable();

    /**
     * The label, or the key itself when there is none.
     */
    public static String get(String key) {
        Object value = strings.get(key);
        return value == null ? key : value.toString();
    }

    public static void load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // The whole stream is buffered first so that a multi-byte character is never split across
        // reads.
        String text = new String(out.toByteArray(), "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Trimming drops a trailing carriage return and the line's outer spaces, but spaces
            // around '=' stay in the key and the value.
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Only the first '=' splits, so "title=A=B" maps title to "A=B"; lines with no '=' or
            // starting with it are skipped, and a repeated key keeps its last value.
            if (eq > 0) {
                strings.put(line.substring(0, eq), line.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    /**
     * Puts args[i] in place of each {i} of the pattern.
     */
    public static String format(String pattern, String[] args) {
        StringBuffer text = new StringBuffer(pattern);
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int pos;
            // Every occurrence is replaced, so format("{0} of {0}", {"3"}) gives "3 of 3".
            while ((pos = text.toString().indexOf(mark)) >= 0) {
                text.delete(pos, pos + mark.length()).insert(pos, args[i]);
            }
        }
        return text.toString();
    }
}
