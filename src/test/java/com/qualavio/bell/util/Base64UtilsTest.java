package com.qualavio.bell.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class Base64UtilsTest {

    /** A last group with a non-ASCII third character before one pad fails as null, like other bad input. */
    @Test
    public void badLastGroupDecodesToNull() {
        assertArrayEquals(new byte[]{'a', 'b'}, Base64Utils.decode("YWI="));
        assertNull(Base64Utils.decode("YWé="));
    }
}
