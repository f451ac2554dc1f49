package com.brirelio.service;

import com.brirelio.model.Document;

/**
 * Writes the pain.001.001.02 model without any mapping.
 */
public class Pain02Writer implements PainWriter {

    @Override
    public void write(Document document, String outputFile) throws Exception {
        SepaXmlMarshaller.marshal(document, outputFile);
    }
}
