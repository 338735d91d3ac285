/*
 * Reads HL7 text line by line and builds a tree entry for each segment, plus one child entry for
 * each of its non-empty fields, labelling every entry through the adapter. One counter hands out
 * consecutive ids. Each id goes both to treeManager and to adapter.setLabel, so the two stay keyed
 * alike. start closes the reader when it ends, so a builder can run only once.
 */
package com.talnoria.oilbath;

import java.io.BufferedReader;
import java.io.IOException;

import pl.polidea.treeview.g;
import pl.polidea.treeview.j;

public class Hl7TreeBuilder implements Startable {

    /**
     * Manager for holding the tree.
     */
    final g<Long> treeManager;
    BufferedReader reader;
    TreeNodeAdapter adapter;

    public Hl7TreeBuilder(
            final j<Long> nodeProvider,
            TreeNodeAdapter adapter, BufferedReader reader) {
        this.adapter = adapter;
        this.reader = reader;

        treeManager = new g<>(nodeProvider);
        treeManager.a();
    }

    /**
     * Decodes the first "^" component with Integer.decode, which reads "0x" as hex, and returns
     * false if it does not parse. The low 16 bits are checked against two ranges, and the full
     * value against one range and a list of single values. Example: "4101^X" gives 0x1005, which
     * lies inside 0x1000..0x1048, so the result is true.
     */
    private boolean isMdsCode(String attrValue) {
        int type;
        try {
            type = Integer.decode(attrValue.split("\\^", -1)[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        int basicType = type & 0xFFFF;

        return (basicType >= 0x1000 && basicType <= 0x1048) ||
                (basicType >= 0x1068 && basicType <= 0x1082) ||
                (type >= 0x81E01 && type <= 0x81E0A) ||
                type == 0x10955 ||
                type == 0x10987 ||
                type == 0x10988 ||
                type == 0x1098F ||
                type == 0x1099C ||
                type == 0x109E8 ||
                type == 0x10A5A ||
                type == 0x10A7A ||
                type == 0x10A7B ||
                type == 0x10A7C ||
                type == 0x10A7D ||
                type == 0x10A7E ||
                type == 0x10A7F ||
                type == 0x10A80 ||
                type == 0x10A81 ||
                type == 0x10A82 ||
                type == 0x10A85 ||
                type == 0x81F80 ||
                type == 0x81F81 ||
                type == 0x81F82;
    }

    @Override
    public void start() throws IOException {
        String delims = "\\|";
        // Starts at -1 so the first pre-increment yields id 0.
        long count = -1;

        String line;
        try {
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
            // The character right after "MSH" is the field separator, so "MSH#..." makes this row
            // and later rows split on "#".
            if (line.startsWith("MSH", 0)) {
                char[] result = new char[1];
                line.getChars(3, 4, result, 0);
                char sepChar = delims.charAt(1);
                delims = delims.replace(sepChar, result[0]);
            }
            // Limit -1 keeps trailing empty fields, so array positions stay equal to field
            // numbers.
            final String[] rowElems = line.split(delims, -1);

            treeManager.a(++count, 0);
            String category = rowElems[0];

            // for OBX rows, provide a little more info in the category title view
            if (rowElems[0].contains("OBX")) {
                // For "123^MDC_FOO" the label becomes "OBX Type: FOO".
                String elem3rdParts[] = rowElems[3].split("\\^");
                String type;
                if (elem3rdParts.length > 1 && !elem3rdParts[1].isEmpty()) {

                    type = category + " Type: " + elem3rdParts[1].replace("MDC_", "");
                } else {
                    type = category + " unknown type";
                }
                // Rows whose elem [4] starts with 0 are labeled as AHD rows.
                if (rowElems[4].startsWith("0", 0)) {
                    category = "AHD-" + type;
                } else if (isMdsCode(rowElems[3])) {
                    category = "MDS-" + type;
                } else {
                    category = "Metric-" + type;
                }
            }
            adapter.setLabel(count, category);
            String prefix = rowElems[0].toLowerCase() + "-";

            // Empty fields get no id. Example: "PID|1||X" yields "PID" as id 0, "pid-1: 1" as id 1
            // and "pid-3: X" as id 2.
            for (int i = 1; i < rowElems.length; i++) {
                if (!rowElems[i].isEmpty()) {
                    // +1 for MSH because the field separator itself counts as its first field.
                    String title = prefix + (rowElems[0].contains("MSH") ? (i + 1) : i) + ": " + rowElems[i];
                    treeManager.a(++count, 1);
                    adapter.setLabel(count, title);
                }
            }
        }

        adapter.c(21);

        } finally {
            // Runs even when reading or parsing throws.
            reader.close(); // done with the file
        }
    }
}
