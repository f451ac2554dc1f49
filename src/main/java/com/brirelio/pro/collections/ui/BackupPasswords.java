package com.brirelio.pro.collections.ui;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Rules and generator for the recovery password.  Only a minimum length is
 * enforced, together with a non-blank check and a matching confirmation.
 */
final class BackupPasswords {

	/**
	 * Measured in chars with no character-class rules; generated passwords have 29 chars and
	 * always pass.
	 */
	private static final int MIN_LENGTH = 12;

	/** Omits easily confused characters: no 0/O and no 1/I/L. */
	private static final char[] ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();
	private static final int GROUPS = 5;
	private static final int GROUP_LENGTH = 5;

	private static final SecureRandom RANDOM = new SecureRandom();

	private BackupPasswords() {
	}

	/** @return an error message, or {@code null} when the two entries are acceptable */
	static String problem(char[] password, char[] confirmation) {
		if (password == null || password.length < MIN_LENGTH) {
			return "Use at least " + MIN_LENGTH + " characters.";
		}
		// Checked after the length rule, so 12 or more spaces get this message rather than the
		// length one.
		if (new String(password).trim().isEmpty()) {
			return "The password cannot be only spaces.";
		}
		if (!Arrays.equals(password, confirmation)) {
			return "The two passwords do not match.";
		}
		return null;
	}

	/**
	 * Grouped, easily dictated recovery password separated by dashes.
	 * The caller owns the returned array and must clear it after use.
	 */
	static char[] generate() {
		// Five groups of five plus four dashes: 5 * 5 + 5 - 1 = 29 chars, for example
		// ABCDE-FGHJK-MNPQR-STUVW-XYZ23.
		char[] password = new char[GROUPS * GROUP_LENGTH + GROUPS - 1];
		int cursor = 0;
		for (int group = 0; group < GROUPS; group++) {
			if (group > 0) {
				password[cursor++] = '-';
			}
			for (int index = 0; index < GROUP_LENGTH; index++) {
				password[cursor++] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
			}
		}
		return password;
	}
}
