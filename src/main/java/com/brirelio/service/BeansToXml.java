/*
 * Writes a Document model to the given output file unchanged, through SepaXmlMarshaller.
 */
package com.brirelio.service;

import com.brirelio.model.Document;

public class BeansToXml {

    public void write(Document document, String outputFile) throws Exception {
        SepaXmlMarshaller.marshal(document, outputFile);
    }
}
