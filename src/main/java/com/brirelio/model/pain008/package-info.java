/**
 * Applies the pain.008.001.08 namespace, qualified, to every element in this package.
 */
@XmlSchema(namespace = "urn:iso:std:iso:20022:tech:xsd:pain.008.001.08", elementFormDefault = XmlNsForm.QUALIFIED)
package com.brirelio.model.pain008;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
