package com.brirelio.service;

/**
 * Writes the pain.001.001.02 model without any mapping: {@link BeansToXml} already marshals it
 * as it is.
 */
public class Pain02Writer extends BeansToXml implements PainWriter {
}
