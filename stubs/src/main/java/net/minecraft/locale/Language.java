// Stand-in for net.minecraft.locale.Language: the en_us translation table.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    /**
     * Only these namespaces' en_us files are read; Minecraft's client language loads every
     * namespace's file for the selected language.
     */
    private static final String[] NAMESPACES = {"minecraft", "jjc_effect_suppressor", "jujutsucraft"};
    private static Language instance;
    private final Map<String, String> storage = new ConcurrentHashMap<>();

    /**
     * Built once and never reloaded; Minecraft replaces the instance when the language or resource
     * packs change.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (String namespace : NAMESPACES) {
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                    if (in != null) {
                        instance.read(in);
                    }
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Cannot read the " + namespace + " language file", e);
                }
            }
        }
        return instance;
    }

    public String m_6834_(String key) {
        return storage.getOrDefault(key, key);
    }

    // Reads a flat JSON object of string keys and string values.
    private void read(InputStream json) throws IOException {
        String s = new String(json.readAllBytes(), StandardCharsets.UTF_8);
        int[] pos = {s.indexOf('{') + 1};
        while (true) {
            skipSpace(s, pos);
            if (pos[0] >= s.length() || s.charAt(pos[0]) == '}') {
                return;
            }
            String key = readString(s, pos);
            skipSpace(s, pos);
            expect(s, pos, ':');
            skipSpace(s, pos);
            storage.put(key, readString(s, pos));
            skipSpace(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                pos[0]++;
            }
        }
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static void expect(String s, int[] pos, char c) throws IOException {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
            throw new IOException("Expected '" + c + "' at " + pos[0] + " in language file");
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) throws IOException {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = s.charAt(pos[0]++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        throw new IOException("Unterminated string in language file");
    }
}
