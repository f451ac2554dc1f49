package com.brirelio.pro.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AmountsTest {

    @Test
    void canonicalAcceptsCommaAndRejectsOutOfRangeAmounts() {
        assertEquals("1234.50", Amounts.canonical(" 1234,50 "));
        assertThrows(IllegalArgumentException.class, () -> Amounts.canonical("0"));
        assertThrows(IllegalArgumentException.class, () -> Amounts.canonical("1.234"));
        assertThrows(IllegalArgumentException.class, () -> Amounts.canonical("1000000000"));
        assertThrows(IllegalArgumentException.class, () -> Amounts.canonical(""));
    }
}
