package com.qualavio.bell.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class Base642Test {

    /** A last group with a non-ASCII third character before one pad fails as null, like other bad input. */
    @Test
    public void badLastGroupDecodesToNull() {
        assertArrayEquals(new byte[]{'a', 'b'}, Base642.decode("YWI="));
        assertNull(Base642.decode("YWé="));
    }
}
