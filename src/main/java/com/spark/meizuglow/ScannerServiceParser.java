package com.spark.meizuglow;

import java.nio.charset.StandardCharsets;

/**
 * Reads the advertising data of a scan record: a run of AD structures, each a length byte, a type
 * byte and length - 1 bytes of data.
 */
public class ScannerServiceParser {
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Returns the complete local name, else the shortened one, or null when the record has none.
     * A structure whose length runs past the end of the record ends the reading.
     */
    public static String decodeDeviceName(byte[] data) {
        if (data == null) {
            return null;
        }
        String shortenedName = null;
        int index = 0;
        while (index < data.length) {
            // The & 0xFF reads the byte unsigned, so lengths of 128 to 255 don't come out
            // negative.
            int length = data[index] & 0xFF;
            // A zero length is padding after the last structure. Length 9 at index 3 needs at
            // least 13 bytes in the record.
            if (length == 0 || index + 1 + length > data.length) {
                break;
            }
            int type = data[index + 1] & 0xFF;
            if (type == COMPLETE_LOCAL_NAME) {
                return new String(data, index + 2, length - 1, StandardCharsets.UTF_8);
            }
            // Only the first shortened name is kept, and a later complete name still replaces it.
            if (type == SHORTENED_LOCAL_NAME && shortenedName == null) {
                shortenedName = new String(data, index + 2, length - 1, StandardCharsets.UTF_8);
            }
            index += 1 + length;
        }
        return shortenedName;
    }
}
