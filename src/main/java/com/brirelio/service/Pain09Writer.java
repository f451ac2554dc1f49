package com.brirelio.service;

import com.brirelio.model.PostalAddress;
import com.brirelio.pro.schema.SepaSchema;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the pain.001.001.02 model as a pain.001.001.09 document: the .03 shape with the
 * execution date in {@code ReqdExctnDt/Dt}, the BIC as {@code BICFI} and structured postal
 * addresses.
 */
public class Pain09Writer extends Pain03Writer {

    public Pain09Writer() {
        super(SepaSchema.PAIN_001_001_09.getNamespaceUri());
    }

    @Override
    void writeExecutionDate(Xml w, String date) throws XMLStreamException {
        w.start("ReqdExctnDt");
        w.el("Dt", date);
        w.end();
    }

    @Override
    String bicElement() {
        return "BICFI";
    }

    /** Street, building number, postcode, town and country, in the schema's order. */
    @Override
    void writeAddress(Xml w, PostalAddress address) throws XMLStreamException {
        w.el("StrtNm", address.getStreet());
        w.el("BldgNb", address.getBuildingNumber());
        w.el("PstCd", address.getPostcode());
        w.el("TwnNm", address.getTown());
        w.el("Ctry", country(address));
    }
}
