package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.imports.CustomerImportTable;

/** Reads the external file chosen for the customer import. */
public interface CustomerImportFileReader {

	/**
	 * Reads the table of customers to import from the file at the given path.
	 *
	 * @throws Exception when the file cannot be read or parsed
	 */
	CustomerImportTable readCustomerImportTable(String filePath) throws Exception;
}
