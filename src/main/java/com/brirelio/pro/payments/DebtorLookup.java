package com.brirelio.pro.payments;

import com.brirelio.pro.profile.DebtorProfile;

/**
 * Resolves the company profile owning a payment batch. {@code null} when the profile has been
 * deleted, in which case Payments must block exports and never pick another profile automatically.
 */
public interface DebtorLookup {

  /**
   * Returns null for a deleted profile; callers must report that rather than fall back to another
   * profile.
   */
  DebtorProfile findDebtor(String debtorProfileId);
}
