package app.render;

import core.InputState;

/**
 * Holds static game tables, plus the strings that loadStrings splits out of the message table.
 */
public final class GameConfig {
    public static int[][] itemTable;
    public static int[] groupCounts;
    public static int[][] entryTable;
    public static byte version = (byte) 2;
    public static String prefix;
    public static int maxSize = 1000;
    public static byte[] miscData;
    /** Three values per row, read as [row * 3 + column]. */
    public static short[] skillData;
    public static short[] spawnList;
    /** One row per stage; columns 2..4 are the map ids, 7/8 the start cell, 11 the direct-load flag. */
    public static short[][] levelTable;
    public static short[][] effectTable;
    public static short[][] frameShorts;
    public static short[][] poseShorts;
    public static int[] levelThresholds;
    public static int[][] labelChrTable;
    public static int[][] rankTable;
    public static int[][] rideStyleTable;
    public static int[][] mountTable;
    public static int[][] tableC;
    public static int[][][] nestedTable;
    public static short[][] paletteShorts;
    public static int[][] itemStats;
    public static byte[][] byteTables;
    public byte[] bytes;
    public static String[] sectionNames;
    public static String[] optionValues;
    public static String[] labels;
    public static String[] hints;
    public static String[] optionNames;
    public static String[] sectionTitles;
    public static int[] startItems;
    public static int[] linkCounts;
    public static int spawnCount;
    public static int dataOffset;
    public static int hitboxOffset;
    public static int objectTableOffset;
    public static int timeBonus;

    /**
     * Returns the seven shorts of the index-th record whose key equals id; misc.dat is read once
     * and cached. The null check compares index with all records, so a missing match returns all
     * zeros rather than null.
     */
    public static short[] readRecord(int id, int index) {
        InputState inputState = AppContext.keyState;
        byte[] data = miscData;
        if (data == null) {
            data = inputState.loadFile("misc.dat");
            miscData = data;
        }
        // The record count below is the unsigned byte at base+2.
        short base = InputState.readShort(18, data); // offset of the record table
        int count = (data[base + 2] + 256) & 255; // number of records (n)
        if (index >= count) {
            return null;
        }

        // Walk every record once: key then payload
        int offset = 3; // position of first key
        int record = 0;
        while (record < count) {
            offset += 2; // key
            InputState.readShort(base + offset, data);
            offset += 16; // payload
            record++;
        }

        // Walk the records to find the index-th with matching id
        short[] outputs = new short[7];
        int idx = 0;
        offset = 3; // reset to first key
        record = 0;
        while (record < count) {
            offset += 2; // key
            short key = InputState.readShort(base + offset, data);
            if (id == key) {
                offset += 2; // key
                // idx counts only records with this id, so index selects among matches.
                if (index == idx) {
                    outputs[0] = InputState.readShort(base + offset, data);
                    outputs[1] = InputState.readShort(base + offset + 2, data);
                    outputs[2] = InputState.readShort(base + offset + 4, data);
                    outputs[3] = InputState.readShort(base + offset + 6, data);
                    outputs[4] = InputState.readShort(base + offset + 8, data);
                    outputs[5] = InputState.readShort(base + offset + 10, data);
                    outputs[6] = InputState.readShort(base + offset + 12, data);
                }
                // The 2 above plus these 14 equal the 16 skipped below, so both branches step 18
                // bytes.
                final int n = 7 << 1; // 14
                offset += n;
                idx++;
                record++;
                continue;
            }
            // skip payload
            offset += 16;
            record++;
        }

        return outputs;
    }

    /**
     * Returns the text before the index-th "%Q". For "ab%Qcd%Q", index 1 gives "cd". Text after
     * the last "%Q" is never returned, and a '%' as the last character gives null.
     */
    public static String getSegment(int index, String segData) {
        if (segData == null) {
            return null;
        }
        char[] chars = segData.toCharArray();
        int k = 0;
        int start = 0;
        for (int j = 0; j < chars.length; ++j) {
            if (chars[j] != '%') continue;
            int next = j + 1;
            if (next >= chars.length) return null;
            if (chars[next] != 'Q') continue;
            if (index == k) return segData.substring(start, j);
            ++k;
            start = next + 1;
            j = next;
        }
        return null;
    }

    /**
     * Counts "%Q" pairs, so "a%Qb%Q" gives 2. A lone '%' at the end stops the count.
     */
    public static int countSegments(String segData) {
        int k = 0;
        if (segData == null) return 0;
        char[] chars = segData.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != '%') continue;
            int next = i + 1;
            if (next >= chars.length) return k;
            if (chars[next] != 'Q') continue;
            ++k;
            i = next;
        }
        return k;
    }

    public static void loadStrings(DialogBox loader) {
        // getClass() throws if loader is null.
        loader.getClass();
        DialogBox.loadMessage(5);
        // Slots 0 to 6 come from ids 121 to 127 and slots 7 to 10 from segments of id 3. Slots 11
        // to 14 stay null.
        labels = new String[15];
        int slot;
        for (slot = 0; slot < 7; slot++) {
            labels[slot] = DialogBox.loadMessage(121 + slot);
        }
        String segData = DialogBox.loadMessage(3);
        slot = 7;
        for (int i = 0; slot < 11; i++, slot++) {
            labels[slot] = getSegment(i, segData);
        }
        segData = DialogBox.loadMessage(130);
        hints = new String[8];
        for (int i = 0; i < 8; ++i) {
            hints[i] = getSegment(i, segData);
        }
        prefix = DialogBox.loadMessage(2);
        segData = DialogBox.loadMessage(11);
        int count = countSegments(segData);
        // With no segments, optionValues keeps whatever it held before.
        if (count > 0) {
            optionValues = new String[count];
            for (int i = 0; i < count; ++i) {
                optionValues[i] = getSegment(i, segData);
            }
        }
        int delimPos = -1;
        String delimiters = DialogBox.loadMessage(9);
        int countDelims = 0;
        int k = 0;
        // The test is > 0, so a "%Q" at position 0 ends the search. The count and split loops
        // share this test, so the array fits exactly the parts written.
        while ((k = delimiters.indexOf("%Q", k)) > 0) {
            countDelims++;
            k += 2;
        }
        sectionNames = new String[countDelims];
        int startIndex = 0;
        int partCount = 0;
        while ((delimPos = delimiters.indexOf("%Q", startIndex)) > 0) {
            GameConfig.sectionNames[partCount++] = delimiters.substring(startIndex, delimPos);
            startIndex = delimPos + 2;
        }
        delimPos = -1;
        segData = DialogBox.loadMessage(8);
        countDelims = 0;
        k = 0;
        while ((k = segData.indexOf("%Q", k)) > 0) {
            countDelims++;
            k += 2;
        }
        sectionTitles = new String[countDelims];
        startIndex = 0;
        partCount = 0;
        while ((delimPos = segData.indexOf("%Q", startIndex)) > 0) {
            GameConfig.sectionTitles[partCount++] = segData.substring(startIndex, delimPos);
            startIndex = delimPos + 2;
        }
        DialogBox.loadMessage(129);
    }
}
