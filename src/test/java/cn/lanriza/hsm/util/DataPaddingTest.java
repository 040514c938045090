/*
 * Checks that each DataPadding scheme decodes back to its input and that padding fills up to the
 * next block boundary.
 */
package cn.lanriza.hsm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataPaddingTest {

    /**
     * Thirteen bytes, so the data never fits an 8-byte block exactly.
     */
    private final byte[] data = "13 bytes data".getBytes();

    @Test
    void eachPaddingRoundTrips() {
        assertArrayEquals(data, DataPadding.decodeWithNoPadding(DataPadding.encodeWithNoPadding(data)));
        assertArrayEquals(data, DataPadding.decodeWithLV0(DataPadding.encodeWithLV0(data, 8)));
        assertArrayEquals(data, DataPadding.decodeWith0x00(DataPadding.encodeWith0x00(data, 8)));
        assertArrayEquals(data, DataPadding.decodeWith0x80(DataPadding.encodeWith0x80(data, 8)));
        assertArrayEquals(data, DataPadding.decodeWithPKCS5(DataPadding.encodeWithPKCS5(data, 8)));
    }

    @Test
    void paddingAlwaysAddsAtLeastOneByteUpToTheNextBlock() {
        byte[] aligned = new byte[16];
        // Input already aligned still gains a whole block, so 16 bytes become 32, and PKCS5 fills
        // that block with the byte value 16.
        byte[] padded = DataPadding.encodeWithPKCS5(aligned, 16);
        assertEquals(32, padded.length);
        assertEquals(16, padded[31]);
        assertArrayEquals(aligned, DataPadding.decodeWithPKCS5(padded));
        // 4 length digits + 13 bytes = 17, so LV0 fills up to 24
        assertEquals("0013", new String(DataPadding.encodeWithLV0(data, 8), 0, 4));
        assertEquals(24, DataPadding.encodeWithLV0(data, 8).length);
        // The 0x80 marker sits directly after the 13 data bytes, at index 13.
        assertEquals((byte) 0x80, DataPadding.encodeWith0x80(data, 8)[13]);
    }
}
