package com.beldetia.io;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Class       : IniFile.
 * Description : ini file can storage the parameters of application.
 */
public class IniFile {
    public static final String TAG = "IniFile";

    /** Default setting : Using UTF-8 encoding */
    public static String sEncoding = "UTF-8";

    /** Section begin tag */
    public static final char SEC_BEGIN = '[';
    /** Section end tag */
    public static final char SEC_END = ']';
    /** annotate tag */
    public static final char INI_COM = ';';
    /** split label = */
    public static final String SPLIT_EQUALS = "=";

    /**
     * Mapping list
     */
    protected Map<String, Map<String, String>> mMap = new Hashtable<String, Map<String, String>>();

    /**
     * Save the section map to file.
     *
     * @param filePath the path of file.
     * @return true Opt success
     */
    public boolean save(String filePath) {
        final File file = new File(filePath);
        final File directory = file.getParentFile();
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e(TAG, "Create parent directory failed.");
                return false;
            }
        }
        // A failure here is only printed; the write below alone decides the result.
        try {
            // Create new file
            file.createNewFile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            String content = this.toString();
            // Written in sEncoding, the same encoding load uses, so a file saved here reads back
            // unchanged.
            out.write(content.getBytes(sEncoding));
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Read ini.
     *
     * @param filePath The path of file.
     * @return True if loading is successful, the False.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean load(String filePath) {
        final File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "No such file(" + file.getPath() + ") exists.");
            return false;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            List<String> list = new ArrayList<String>();
            InputStreamReader isr = new InputStreamReader(fis, sEncoding);
            BufferedReader br = new BufferedReader(isr);
            String str;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
            // All lines are read before parsing, so an I/O error during reading leaves the map
            // untouched.
            // Parsed items are merged into the current map; keys absent from the file keep their
            // existing values because load does not clear first.
            fromStringLines(list);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clear the items of all sections.
     */
    public void clear() {
        // Only the items are removed; section entries stay, so toString still writes their
        // headers.
        for (Map<String, String> map : this.mMap.values()) {
            map.clear();
        }
    }

    /**
     * Contains item or not.
     *
     * @param section
     * @param key
     * @return True if contains.
     */
    public boolean containsItem(String section, String key) {
        return (this.mMap.containsKey(section) && this.mMap.get(section).containsKey(key));
    }

    /**
     * Get item or not.
     *
     * @param section
     * @param key
     * @return
     */
    public String getItem(String section, String key) {
        // Returns an empty string when the section or key is absent.
        return getItem(section, key, "");
    }

    /**
     * Get item or not.
     *
     * @param section
     * @param key
     * @param NULL
     * @return String
     */
    public String getItem(String section, String key, String NULL) {
        if (this.mMap.containsKey(section)) {
            Map<String, String> map = this.mMap.get(section);
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return NULL;
    }

    /**
     * Set item.
     *
     * @param section
     * @param key
     * @param value
     */
    public void setItem(String section, String key, String value) {
        Map<String, String> map;
        if (this.mMap.containsKey(section)) {
            map = this.mMap.get(section);
        }
        else {
            map = new Hashtable<String, String>();
            this.mMap.put(section, map);
        }
        // Hashtable rejects null keys and values, so a null key or value throws
        // NullPointerException here.
        map.put(key, value);
    }

    /**
     * Delete a section.
     *
     * @param section
     */
    public void deleteItem(String section) {
        if (this.mMap.containsKey(section)) {
            this.mMap.remove(section);
        }
    }

    /**
     * To String.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Section "" has no header, so it comes first; the other sections and the keys come out
        // in Hashtable iteration order. A newline in a value is written back as backslash-n.
        for (Map.Entry<String, Map<String, String>> entry : this.mMap.entrySet()) {
            String section = entry.getKey();
            StringBuilder items = new StringBuilder();
            for (Map.Entry<String, String> e : entry.getValue().entrySet()) {
                items.append(e.getKey() + SPLIT_EQUALS + e.getValue().replace("\n", "\\n") + "\r\n");
            }
            if (section != null && section != "") {
                sb.append("\r\n" + SEC_BEGIN + section + SEC_END + "\r\n").append(items);
            } else {
                sb.insert(0, items);
            }
        }
        return sb.toString();
    }

    /**
     * From string lines
     */
    public void fromStringLines(List<String> lines) {
        // Items that appear before any section header go into section "".
        String section = "";
        for (int i = 0, length = lines.size(); i < length; i++) {
            String line = lines.get(i);
            if (line == null || line.length() == 0) {
                continue;
            }
            switch (line.charAt(0)) {
                // Only lines whose very first character is ';' count as comments; leading spaces
                // make it an ordinary line.
                case INI_COM:
                    // Skip comment tag
                    break;
                case SEC_BEGIN:
                    final int index = line.lastIndexOf(SEC_END);
                    // "[abc]" gives index 4 and section "abc"; "[]" or a line with no ']' gives
                    // section ""; text after the last ']' is ignored.
                    section = (index > 1 ? line.substring(1, index) : "");
                    break;
                default:
                    // The split happens at the first '=' only, so "a=b=c" gives key "a" and value
                    // "b=c"; keys and values are not trimmed.
                    String[] str = line.split(SPLIT_EQUALS, 2);
                    if (str.length < 2) {
                        // Lines without '=' are logged and skipped.
                        Log.w(TAG, line);
                    }
                    else {
                        // The two-character sequence backslash-n in a value becomes a real
                        // newline.
                        this.setItem(section, str[0], str[1].replace("\\n", "\n"));
                    }
                    break;
            }
        }
    }
}
