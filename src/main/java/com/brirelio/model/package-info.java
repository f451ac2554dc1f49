/**
 * Puts this package's JAXB elements, qualified, in the pain.001.001.02 namespace.
 */
@XmlSchema(namespace = "urn:iso:std:iso:20022:tech:xsd:pain.001.001.02", elementFormDefault = XmlNsForm.QUALIFIED)
package com.brirelio.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
