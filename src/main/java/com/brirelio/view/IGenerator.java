package com.brirelio.view;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;

import java.time.LocalDate;

public interface IGenerator {
	/** Generate a pain.001 (credit transfer). Uses the default version ({@code pain.001.001.02}). */
	default void generate(String templateFile, String outputFile, LocalDate executionDate) {
		generate(templateFile, outputFile, executionDate, PainVersion.PAIN_001_001_02);
	}

	/** Generate a pain.001 (credit transfer) using the selected version. */
	void generate(String templateFile, String outputFile, LocalDate executionDate, PainVersion version);

	/** Generate a pain.008 direct debit batch. Throws {@link UnsupportedOperationException} by default. */
	default void generateDirectDebit(String templateFile, String outputFile, LocalDate collectionDate, DirectDebitScheme scheme, DirectDebitVersion version) {
		throw new UnsupportedOperationException("Direct debit generation is not available in this edition.");
	}

	/**
	 * Delegates with DirectDebitVersion.DEFAULT; an override of the five-argument method also
	 * changes this path.
	 */
	default void generateDirectDebit(String templateFile, String outputFile, LocalDate collectionDate, DirectDebitScheme scheme) {
		generateDirectDebit(templateFile, outputFile, collectionDate, scheme, DirectDebitVersion.DEFAULT);
	}
}
