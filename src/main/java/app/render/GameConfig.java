package app.render;

import core.InputState;

/**
 * Holds static game tables, plus the strings that loadStrings splits out of the message table.
 */
public final class GameConfig {
    /**
     * Items by id: category (bits 1 weapon, 2 skill, 8 accessory, 0x20 tool, 4 used on pickup;
     * 22..26 a mount of ride style 1..5), message label (optionValues index + 1), price, icon chr
     * and frame, pickup anim id, -, effect row (effectTable and skillData), large icon chr and
     * frame.
     */
    public static int[][] itemTable = {
            {0, 1, 0, 20, 0, 12, 0, 0, 21, 0},
            {1, 1, 100, 20, 1, 12, 0, 1, 21, 1},
            {1, 2, 250, 20, 2, 12, 0, 2, 21, 2},
            {1, 3, 500, 20, 3, 12, 0, 3, 21, 3},
            {2, 4, 80, 20, 4, 12, 0, 4, 21, 4},
            {2, 5, 200, 20, 5, 12, 0, 5, 21, 5},
            {2, 6, 450, 20, 6, 12, 0, 6, 21, 6},
            {8, 7, 150, 20, 7, 12, 0, 7, 21, 7},
            {8, 8, 300, 20, 8, 12, 0, 8, 21, 8},
            {8, 9, 300, 20, 9, 12, 0, 9, 21, 9},
            {0x20, 10, 50, 20, 10, 12, 0, 10, 21, 10},
            {0x20, 11, 120, 20, 11, 12, 0, 11, 21, 11},
            {0x20, 12, 200, 20, 12, 12, 0, 12, 21, 12},
            {4, 13, 0, 20, 13, 12, 0, 13, 21, 13},
            {4, 14, 0, 20, 14, 12, 0, 14, 21, 14},
            {4, 15, 0, 20, 15, 12, 0, 15, 21, 15},
            {22, 16, 300, 20, 16, 12, 0, 0, 21, 16},
    };
    public static int[] groupCounts;
    /** Stage map rows: level row, label (labelChrTable row), marker x and y, unlock bit, price. */
    public static int[][] entryTable = {
            {1, 0, 60, 100, 200, 0},
            {2, 1, 200, 120, 201, 0},
    };
    public static byte version = (byte) 2;
    public static String prefix;
    public static int maxSize = 1000;
    public static byte[] miscData;
    /**
     * Three values per row, read as [row * 3 + column], the row being an item's effect row: skill
     * icon (1-based), level needed, damage.
     */
    public static short[] skillData = {
            1, 1, 10, 2, 1, 15, 3, 1, 20, 4, 2, 25, 5, 2, 30, 6, 2, 35, 7, 3, 40, 8, 3, 45,
            9, 3, 50, 10, 4, 55, 1, 4, 60, 2, 4, 65, 3, 5, 70, 4, 5, 75, 5, 5, 80, 6, 6, 85,
            7, 6, 90,
    };
    public static short[] spawnList;
    /**
     * Stage rows (0 stands for stage 1): level row, banner (tableC row + 1), front, back and main
     * map (map.bin, 0 none), spawn template set and object set (objects.dat), start cell x and y
     * (24 px), facing, talk at the start, save prompt after it, flags (8 particles).
     */
    public static short[][] levelTable = {
            {1, 1, 0, 0, 1, 0, 2, 4, 9, 1, 0, 0, 0},
            {1, 1, 0, 0, 1, 0, 2, 4, 9, 1, 0, 0, 0},
            {2, 2, 0, 0, 2, 0, 3, 4, 9, 1, 0, 1, 0},
    };
    /**
     * Effect rows: kind, amount, duration (equipping: 7 attack, 8 defence, 13 max hp, 16 speed;
     * picking up: 1 heal, 9 money, 11 full heal, 12 heal and meter by duration).
     */
    public static short[][] effectTable = {
            {0, 0, 0}, {7, 5, 0}, {7, 10, 0}, {7, 15, 0}, {8, 2, 0}, {8, 4, 0}, {8, 6, 0},
            {13, 20, 0}, {13, 40, 0}, {16, 1, 0}, {1, 30, 0}, {1, 60, 0}, {11, 0, 0},
            {1, 30, 0}, {9, 50, 0}, {12, 100, 100},
    };
    public static short[][] frameShorts;
    public static short[][] poseShorts;
    /** Stage map labels: chr sheet and frame (+9 unselected, +18 locked). */
    public static int[][] labelChrTable = {{7, 0}, {7, 1}};
    /** Damage percent by ride style. */
    public static int[][] rankTable = {{110}, {120}, {130}, {140}, {150}};
    /** Speed bonus (column 1) by ride style. */
    public static int[][] rideStyleTable = {{0, 1}, {0, 2}, {0, 2}, {0, 3}, {0, 3}};
    /** Mounts: column 7 is the item id. */
    public static int[][] mountTable = {{0, 0, 0, 0, 0, 0, 0, 16}};
    /** Stage banners: chr sheet and frame - 44 of the title text. */
    public static int[][] tableC = {{5, 0}, {6, 0}};
    public static int[][][] nestedTable;
    public static short[][] paletteShorts;
    /**
     * Column 1: the speed a ride of style row + 1 takes off again on dismounting (as
     * rideStyleTable adds it), and the strength of a pending skill item by its effect row.
     */
    public static int[][] itemStats = {{0, 1}, {0, 2}, {0, 2}, {0, 3}, {0, 3}, {0, 10}, {0, 12},
            {0, 14}, {0, 16}, {0, 18}, {0, 20}, {0, 22}, {0, 24}, {0, 26}, {0, 28}, {0, 30},
            {0, 32}};
    public static byte[][] byteTables;
    public byte[] bytes;
    public static String[] sectionNames;
    public static String[] optionValues;
    public static String[] labels;
    public static String[] hints;
    public static String[] optionNames;
    public static String[] sectionTitles;
    /** Entries 10..14: the new game's weapon, two accessories and two skills (0 none). */
    public static int[] startItems = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 0, 4, 0};
    public static int[] linkCounts;
    public static int spawnCount;
    /** Offsets in misc.dat of the character stats, item hit boxes and map exits. */
    public static int dataOffset = 32;
    public static int hitboxOffset = 232;
    public static int objectTableOffset = 331;
    /** The result screen's no-damage bonus, money and experience, per unit of remainingTime. */
    public static int timeBonus = 10;

    /**
     * Returns the seven shorts of the index-th record whose key equals id; misc.dat is read once
     * and cached. The null check compares index with all records, so a missing match returns all
     * zeros rather than null.
     */
    public static short[] readRecord(int id, int index) {
        byte[] data = miscData;
        if (data == null) {
            data = InputState.loadFile("misc.dat");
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
        int match = 0;
        offset = 3; // reset to first key
        record = 0;
        while (record < count) {
            offset += 2; // key
            short key = InputState.readShort(base + offset, data);
            if (id == key) {
                offset += 2; // key
                // match counts only records with this id, so index selects among matches.
                if (index == match) {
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
                offset += 14;
                match++;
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
        int segment = 0;
        int start = 0;
        for (int j = 0; j < chars.length; ++j) {
            if (chars[j] != '%') continue;
            int next = j + 1;
            if (next >= chars.length) return null;
            if (chars[next] != 'Q') continue;
            if (index == segment) return segData.substring(start, j);
            ++segment;
            start = next + 1;
            j = next;
        }
        return null;
    }

    /**
     * Counts "%Q" pairs, so "a%Qb%Q" gives 2. A lone '%' at the end stops the count.
     */
    public static int countSegments(String segData) {
        int count = 0;
        if (segData == null) return 0;
        char[] chars = segData.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != '%') continue;
            int next = i + 1;
            if (next >= chars.length) return count;
            if (chars[next] != 'Q') continue;
            ++count;
            i = next;
        }
        return count;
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
        int searchPos = 0;
        // The test is > 0, so a "%Q" at position 0 ends the search. The count and split loops
        // share this test, so the array fits exactly the parts written.
        while ((searchPos = delimiters.indexOf("%Q", searchPos)) > 0) {
            countDelims++;
            searchPos += 2;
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
        searchPos = 0;
        while ((searchPos = segData.indexOf("%Q", searchPos)) > 0) {
            countDelims++;
            searchPos += 2;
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
