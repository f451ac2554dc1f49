/*
 * Checks that FlatDatePickerField gives a date only when its text parses as a real calendar date
 * inside its earliest and latest bounds, and that a null earliest bound leaves the range open
 * below.
 */
package com.brirelio.view.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class FlatDatePickerFieldTest {

    /** Drafts rely on the picker to give no date for text that is not a date in its range. */
    @Test
    void typedDateCountsOnlyWhenValidAndInRange() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The bounds run from tomorrow to five years on, and the field starts on the earliest
        // date.
        FlatDatePickerField field = new FlatDatePickerField(tomorrow, tomorrow.plusYears(5), new Dimension(28, 24));
        assertEquals(tomorrow, field.getDate());

        field.getTextField().setText(tomorrow.plusDays(3).toString());
        assertEquals(tomorrow.plusDays(3), field.getDate());
        // Today is one day before the earliest bound.
        field.getTextField().setText(LocalDate.now().toString());
        assertNull(field.getDate(), "before the earliest date");
        field.getTextField().setText(tomorrow.plusYears(5).plusDays(1).toString());
        assertNull(field.getDate(), "after the latest date");
        // The text has date form, but February has no 30th day.
        field.getTextField().setText("2031-02-30");
        assertNull(field.getDate(), "not a calendar date");
        field.setDate(null);
        assertNull(field.getDate());

        // With a null earliest bound, a date decades before the latest bound is still accepted.
        FlatDatePickerField open = new FlatDatePickerField(null, LocalDate.now(), new Dimension(28, 24));
        assertNull(open.getDate());
        open.setDate(LocalDate.of(1990, 1, 1));
        assertEquals(LocalDate.of(1990, 1, 1), open.getDate());
    }
}
