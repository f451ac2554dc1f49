package com.brirelio.pro.payments.ui;

import com.brirelio.pro.profile.DebtorProfile;

import java.util.List;

/**
 * Which of the configured debtor accounts should be selected, and which id, if
 * any, should be remembered.
 *
 * Accounts are found by id, not by index. When the wanted account is no longer
 * configured, the first account is selected instead.
 */
final class DebtorSelection {

	private final DebtorProfile selected;
	private final String toStore;

	private DebtorSelection(DebtorProfile selected, String toStore) {
		this.selected = selected;
		this.toStore = toStore;
	}

	/**
	 * @param shownId   the id currently shown, preferred over the stored one
	 * @param stored    the id currently remembered
	 */
	static DebtorSelection resolve(List<DebtorProfile> profiles, String shownId, String stored) {
		if (profiles.isEmpty()) {
			return new DebtorSelection(null, null);
		}
		// The shown id wins over the stored one; the stored id is only used when nothing is shown.
		DebtorProfile wanted = find(profiles, shownId != null ? shownId : stored);
		if (wanted == null) {
			// A wanted id that is no longer configured falls back to the first account.
			wanted = profiles.get(0);
		}
		// Returns an id to store only when it differs from the remembered one, e.g. a fallback to
		// the first account stores that account's id.
		return new DebtorSelection(wanted, wanted.getId().equals(stored) ? null : wanted.getId());
	}

	private static DebtorProfile find(List<DebtorProfile> profiles, String id) {
		if (id == null) {
			return null;
		}
		for (DebtorProfile profile : profiles) {
			if (id.equals(profile.getId())) {
				return profile;
			}
		}
		return null;
	}

	/** The account to select, null when no debtor is configured. */
	DebtorProfile selected() {
		return selected;
	}

	/** The new id to remember, null when the current one is already remembered. */
	String toStore() {
		return toStore;
	}
}
