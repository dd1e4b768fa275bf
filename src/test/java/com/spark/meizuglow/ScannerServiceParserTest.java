/*
 * Tests ScannerServiceParser.decodeDeviceName on advertising records built from AD structures. It
 * covers the complete name winning over the shortened one, records with no name, a structure cut
 * off at the end, and zero padding after the last structure.
 */
package com.spark.meizuglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ScannerServiceParserTest {
    private static final byte[] FLAGS = {0x02, 0x01, 0x06};

    /**
     * Joins the structures in the given order into one record.
     */
    private static byte[] record(byte[]... structures) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] structure : structures) {
            out.write(structure, 0, structure.length);
        }
        return out.toByteArray();
    }

    private static byte[] name(int type, String name) {
        byte[] structure = new byte[name.length() + 2];
        // The length byte counts the type byte plus the name, so "Lamp" gives 5 and a 6-byte
        // structure. name.length() counts chars, so the names used here are ASCII.
        structure[0] = (byte) (name.length() + 1);
        structure[1] = (byte) type;
        System.arraycopy(name.getBytes(), 0, structure, 2, name.length());
        return structure;
    }

    @Test
    public void completeNameWinsOverShortenedOneWhereverItStands() {
        assertEquals("Lamp One", ScannerServiceParser.decodeDeviceName(
            record(FLAGS, name(0x08, "Lamp"), name(0x09, "Lamp One"))));
    }

    @Test
    public void shortenedNameIsTakenWhenNoCompleteOne() {
        assertEquals("Lamp", ScannerServiceParser.decodeDeviceName(record(FLAGS, name(0x08, "Lamp"))));
    }

    @Test
    public void noNameGivesNull() {
        assertNull(ScannerServiceParser.decodeDeviceName(record(FLAGS, new byte[] {0x03, 0x03, 0x0d, 0x18})));
        assertNull(ScannerServiceParser.decodeDeviceName(new byte[0]));
    }

    @Test
    public void structureRunningPastTheEndIsNotRead() {
        byte[] truncated = record(FLAGS, name(0x09, "Lamp One"));
        // Cutting 3 bytes leaves the name structure claiming 9 bytes with only 6 after its length
        // byte, so reading stops and no name is found.
        assertNull(ScannerServiceParser.decodeDeviceName(java.util.Arrays.copyOf(truncated, truncated.length - 3)));
        // zero padding after the last structure ends the data
        assertEquals("Lamp", ScannerServiceParser.decodeDeviceName(record(name(0x09, "Lamp"), new byte[4])));
    }
}
