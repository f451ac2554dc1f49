/*
 * Writes the Document008 model to the output file as is, through SepaXmlMarshaller, with no
 * conversion.
 */
package com.brirelio.service.dd;

import com.brirelio.model.pain008.Document008;
import com.brirelio.service.SepaXmlMarshaller;

public class Pain008Writer implements DirectDebitWriter {

    @Override
    public void write(Document008 document, String outputFile) throws Exception {
        SepaXmlMarshaller.marshal(document, outputFile);
    }
}
