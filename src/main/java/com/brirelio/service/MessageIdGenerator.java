package com.brirelio.service;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Message identifiers of the form {@code <prefix>-yyyyMMddHHmmss-<6 hex digits>}, for example
 * "DD-20240501093000-0A1B2C".
 */
public final class MessageIdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private MessageIdGenerator() {
    }

    /**
     * The random suffix keeps ids apart within the same second. With a prefix of at most 11
     * characters the id stays within 33 characters, so a payment information id "msgId-N" still
     * fits the 35 characters SEPA allows.
     */
    public static String generate(String prefix) {
        return prefix + "-" + LocalDateTime.now().format(TIMESTAMP) + "-"
                + String.format("%06X", Integer.valueOf(RANDOM.nextInt(0x1000000)));
    }
}
