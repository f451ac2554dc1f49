/*
 * Writes ISO 20022 party, account, agent, remittance and regulatory-reporting elements onto a
 * caller-supplied XMLStreamWriter, all under one namespace fixed at construction. Each
 * package-visible writer opens its own element, hands nested structures to private helpers, and
 * closes every element it opened, so the writer must already sit inside an open parent. Leaf
 * values pass through el, which drops blank text, so missing optional fields leave no empty tags.
 * prettyPrint is a separate step that re-indents a finished XML string.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationAccount;
import com.brirelio.pro.migration.model.MigrationAgent;
import com.brirelio.pro.migration.model.MigrationContactDetails;
import com.brirelio.pro.migration.model.MigrationDateAndPlaceOfBirth;
import com.brirelio.pro.migration.model.MigrationIdEntry;
import com.brirelio.pro.migration.model.MigrationNamedValue;
import com.brirelio.pro.migration.model.MigrationParty;
import com.brirelio.pro.migration.model.MigrationPartyIdentification;
import com.brirelio.pro.migration.model.MigrationPostalAddress;
import com.brirelio.pro.migration.model.MigrationReferredDocument;
import com.brirelio.pro.migration.model.MigrationRegulatoryDetail;
import com.brirelio.pro.migration.model.MigrationRegulatoryReporting;
import com.brirelio.pro.migration.model.MigrationRemittanceInfo;
import com.brirelio.pro.migration.model.MigrationStructuredRemittance;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Low-level building blocks shared by the ISO 20022 converters: the party,
 * account, agent, remittance and regulatory-reporting elements. All values
 * are escaped automatically by {@link XMLStreamWriter}, so this writer never
 * interpolates a field value directly into markup itself.
 */
final class ModernIso20022WriterSupport {

	/**
	 * Namespace URI given to every element this class starts, so all children share the parent's
	 * namespace.
	 */
	private final String ns;

	ModernIso20022WriterSupport(String namespaceUri) {
		this.ns = namespaceUri;
	}

	/**
	 * A null party writes nothing; otherwise children follow a fixed order, and each sub-writer
	 * skips itself when its data is empty.
	 */
	void writeParty(XMLStreamWriter w, String element, MigrationParty party)
			throws Exception {
		if (party == null) {
			return;
		}
		w.writeStartElement(ns, element);
		el(w, "Nm", party.getName());
		writePostalAddress(w, party.getPostalAddress());
		writePartyIdentification(w, party.getIdentification());
		el(w, "CtryOfRes", party.getCountryOfResidence());
		writeContactDetails(w, party.getContactDetails());
		w.writeEndElement();
	}

	private void writePartyIdentification(XMLStreamWriter w,
												 MigrationPartyIdentification id) throws Exception {
		if (id == null) {
			return;
		}
		// Only the ORGANISATION kind selects OrgId; every other kind, a null kind included, falls
		// to PrvtId.
		boolean org = id.getKind() == MigrationPartyIdentification.Kind.ORGANISATION;
		MigrationDateAndPlaceOfBirth dob = id.getDateAndPlaceOfBirth();
		// Id is skipped when there are no entries and nothing else to write. For an organisation
		// only entries count; for a person a birth record alone is enough, so a person with no
		// entries but a birth date gets Id/PrvtId/DtAndPlcOfBirth.
		if (id.getEntries().isEmpty() && (org || dob == null)
				&& (org || dob == null)) {
			return;
		}
		w.writeStartElement(ns, "Id");
		// Id and the chosen arm are opened together and closed by the two end calls after the
		// branch.
		w.writeStartElement(ns, org ? "OrgId" : "PrvtId");
		if (org) {
			writeOrganisationArms(w, id);
		} else {
			// Within PrvtId the birth details come before any Othr entries.
			if (dob != null) {
				w.writeStartElement(ns, "DtAndPlcOfBirth");
				el(w, "BirthDt", dob.getBirthDate());
				el(w, "PrvcOfBirth", dob.getProvinceOfBirth());
				el(w, "CityOfBirth", dob.getCityOfBirth());
				el(w, "CtryOfBirth", dob.getCountryOfBirth());
				w.writeEndElement();
			}
			writePersonArms(w, id);
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	private void writeOrganisationArms(XMLStreamWriter w,
											  MigrationPartyIdentification id) throws Exception {
		// AnyBIC entries first, then the generic Othr entries.
		for (MigrationIdEntry entry : id.getEntries()) {
			// Each entry is classified in both passes; this first pass writes only AnyBIC values,
			// so they all precede every Othr.
			IdentifierArmMapping.Arm arm = IdentifierArmMapping.classify(id.getKind(), entry);
			if (arm.anyBic != null) {
				el(w, "AnyBIC", arm.anyBic);
			}
		}
		for (MigrationIdEntry entry : id.getEntries()) {
			IdentifierArmMapping.Arm arm = IdentifierArmMapping.classify(id.getKind(), entry);
			// Entries already written as AnyBIC are skipped so no entry appears in both forms.
			if (arm.anyBic != null) {
				continue;
			}
			// Entries classified as blocking are left out of the output entirely.
			if (arm.blocking) {
				continue;
			}
			writeGenericId(w, arm);
		}
	}

	private void writePersonArms(XMLStreamWriter w,
										MigrationPartyIdentification id) throws Exception {
		// The person arm has no AnyBIC pass: anyBic is never read, and every non-blocking entry
		// becomes Othr.
		for (MigrationIdEntry entry : id.getEntries()) {
			IdentifierArmMapping.Arm arm = IdentifierArmMapping.classify(id.getKind(), entry);
			if (arm.blocking) {
				continue;
			}
			writeGenericId(w, arm);
		}
	}

	private void writeGenericId(XMLStreamWriter w, IdentifierArmMapping.Arm arm)
			throws Exception {
		w.writeStartElement(ns, "Othr");
		el(w, "Id", arm.othrId);
		// Scheme name is a choice: Cd wins when both are set, and Prtry is used only when the code
		// is blank.
		if (!isBlank(arm.othrSchemeCode) || !isBlank(arm.othrSchemeProprietary)) {
			w.writeStartElement(ns, "SchmeNm");
			if (!isBlank(arm.othrSchemeCode)) {
				el(w, "Cd", arm.othrSchemeCode);
			} else {
				el(w, "Prtry", arm.othrSchemeProprietary);
			}
			w.writeEndElement();
		}
		el(w, "Issr", arm.othrIssuer);
		w.writeEndElement();
	}

	void writePostalAddress(XMLStreamWriter w, MigrationPostalAddress addr)
			throws Exception {
		// isEmpty is decided by the address model, so an address it reports empty writes no
		// PstlAdr at all.
		if (addr == null || addr.isEmpty()) {
			return;
		}
		w.writeStartElement(ns, "PstlAdr");
		if (!isBlank(addr.getAddressType())) {
			w.writeStartElement(ns, "AdrTp");
			el(w, "Cd", addr.getAddressType());
			w.writeEndElement();
		}
		el(w, "Dept", addr.getDepartment());
		el(w, "SubDept", addr.getSubDepartment());
		el(w, "StrtNm", addr.getStreetName());
		el(w, "BldgNb", addr.getBuildingNumber());
		el(w, "PstCd", addr.getPostCode());
		el(w, "TwnNm", addr.getTownName());
		el(w, "CtrySubDvsn", addr.getCountrySubDivision());
		el(w, "Ctry", addr.getCountry());
		int lines = 0;
		for (String line : addr.getAddressLines()) {
			if (lines >= 7) {
				break;
			}
			if (!isBlank(line)) {
				el(w, "AdrLine", line);
				lines++;
			}
		}
		w.writeEndElement();
	}

	private void writeContactDetails(XMLStreamWriter w,
											MigrationContactDetails contact) throws Exception {
		if (contact == null || contact.isEmpty()) {
			return;
		}
		w.writeStartElement(ns, "CtctDtls");
		// Each call scans all entries for one name, so tags come out grouped in this fixed order
		// whatever the entry order; repeated names are all written, and names outside these six
		// never are.
		writeContact(w, contact, "NmPrfx");
		writeContact(w, contact, "Nm");
		writeContact(w, contact, "PhneNb");
		writeContact(w, contact, "MobNb");
		writeContact(w, contact, "FaxNb");
		writeContact(w, contact, "EmailAdr");
		w.writeEndElement();
	}

	private void writeContact(XMLStreamWriter w, MigrationContactDetails contact,
									  String name) throws Exception {
		for (MigrationNamedValue entry : contact.getEntries()) {
			// Comparing from the constant side means an entry with a null name simply does not
			// match.
			if (name.equals(entry.getName()) && !isBlank(entry.getValue())) {
				el(w, name, entry.getValue());
			}
		}
	}

	void writeAccount(XMLStreamWriter w, String element, MigrationAccount account)
			throws Exception {
		if (account == null) {
			return;
		}
		w.writeStartElement(ns, element);
		w.writeStartElement(ns, "Id");
		// IBAN is preferred; Othr is written whenever the IBAN is blank.
		if (!isBlank(account.getIban())) {
			el(w, "IBAN", account.getIban());
		} else {
			w.writeStartElement(ns, "Othr");
			el(w, "Id", account.getOtherId());
			String cd = account.getOtherSchemeCode();
			String prtry = account.getOtherSchemeProprietary();
			if (!isBlank(cd) || !isBlank(prtry)) {
				w.writeStartElement(ns, "SchmeNm");
				if (!isBlank(cd)) {
					el(w, "Cd", cd);
				} else {
					el(w, "Prtry", prtry);
				}
				w.writeEndElement();
			}
			el(w, "Issr", account.getOtherIssuer());
			w.writeEndElement();
		}
		w.writeEndElement();
		// Account type follows the same rule: Cd over Prtry when both exist.
		if (!isBlank(account.getTypeCode()) || !isBlank(account.getTypeProprietary())) {
			w.writeStartElement(ns, "Tp");
			if (!isBlank(account.getTypeCode())) {
				el(w, "Cd", account.getTypeCode());
			} else {
				el(w, "Prtry", account.getTypeProprietary());
			}
			w.writeEndElement();
		}
		el(w, "Ccy", account.getCurrency());
		el(w, "Nm", account.getName());
		w.writeEndElement();
	}

	void writeAgent(XMLStreamWriter w, String element, MigrationAgent agent)
			throws Exception {
		if (agent == null) {
			return;
		}
		// The agent's BIC is always written out as the BICFI element.
		w.writeStartElement(ns, element);
		w.writeStartElement(ns, "FinInstnId");
		// el drops a blank BIC, in which case FinInstnId starts with ClrSysMmbId or Nm.
		el(w, "BICFI", agent.getBic());
		// ClrSysMmbId depends on the member id alone, so a clearing-system code without a member
		// id is not written.
		if (!isBlank(agent.getClearingSystemMemberId())) {
			w.writeStartElement(ns, "ClrSysMmbId");
			if (!isBlank(agent.getClearingSystemIdCode())
					|| !isBlank(agent.getClearingSystemIdProprietary())) {
				w.writeStartElement(ns, "ClrSysId");
				if (!isBlank(agent.getClearingSystemIdCode())) {
					el(w, "Cd", agent.getClearingSystemIdCode());
				} else {
					el(w, "Prtry", agent.getClearingSystemIdProprietary());
				}
				w.writeEndElement();
			}
			el(w, "MmbId", agent.getClearingSystemMemberId());
			w.writeEndElement();
		}
		el(w, "Nm", agent.getName());
		writePostalAddress(w, agent.getPostalAddress());
		// The agent's Othr needs a non-blank id; an issuer on its own is dropped.
		if (!isBlank(agent.getOtherId())) {
			w.writeStartElement(ns, "Othr");
			el(w, "Id", agent.getOtherId());
			el(w, "Issr", agent.getOtherIssuer());
			w.writeEndElement();
		}
		// Closes FinInstnId; the next call closes the caller-named element.
		w.writeEndElement();
		w.writeEndElement();
	}

	void writeRemittance(XMLStreamWriter w, MigrationRemittanceInfo rmt)
			throws Exception {
		// This checks list emptiness only; blank strings are filtered later, item by item.
		if (rmt == null || (rmt.getUnstructured().isEmpty()
				&& rmt.getStructured().isEmpty())) {
			return;
		}
		w.writeStartElement(ns, "RmtInf");
		for (String ustrd : rmt.getUnstructured()) {
			if (!isBlank(ustrd)) {
				el(w, "Ustrd", ustrd);
			}
		}
		// One Strd element per structured entry, in list order.
		for (MigrationStructuredRemittance strd : rmt.getStructured()) {
			writeStructured(w, strd);
		}
		w.writeEndElement();
	}

	private void writeStructured(XMLStreamWriter w,
										MigrationStructuredRemittance strd) throws Exception {
		w.writeStartElement(ns, "Strd");

		for (MigrationReferredDocument rd : strd.getReferredDocuments()) {
			writeReferredDocument(w, rd);
		}

		// CdtrRefInf appears when a reference or either type value is set; Tp needs a code or
		// proprietary, so a type issuer alone is not written.
		if (!isBlank(strd.getCreditorReference())
				|| !isBlank(strd.getCreditorReferenceTypeCode())
				|| !isBlank(strd.getCreditorReferenceTypeProprietary())) {
			w.writeStartElement(ns, "CdtrRefInf");
			if (!isBlank(strd.getCreditorReferenceTypeCode())
					|| !isBlank(strd.getCreditorReferenceTypeProprietary())) {
				w.writeStartElement(ns, "Tp");
				w.writeStartElement(ns, "CdOrPrtry");
				if (!isBlank(strd.getCreditorReferenceTypeCode())) {
					el(w, "Cd", strd.getCreditorReferenceTypeCode());
				} else {
					el(w, "Prtry", strd.getCreditorReferenceTypeProprietary());
				}
				w.writeEndElement();
				el(w, "Issr", strd.getCreditorReferenceTypeIssuer());
				w.writeEndElement();
			}
			el(w, "Ref", strd.getCreditorReference());
			w.writeEndElement();
		}

		// At most three AddtlRmtInf values, counting only the non-blank ones written.
		int additional = 0;
		for (String info : strd.getAdditionalRemittanceInformation()) {
			if (additional >= 3) {
				break;
			}
			if (!isBlank(info)) {
				el(w, "AddtlRmtInf", info);
				additional++;
			}
		}
		w.writeEndElement();
	}

	private void writeReferredDocument(XMLStreamWriter w,
											  MigrationReferredDocument rd) throws Exception {
		w.writeStartElement(ns, "RfrdDocInf");
		// Same code-or-proprietary rule as the creditor reference, with the issuer placed inside
		// Tp.
		if (!isBlank(rd.getTypeCode()) || !isBlank(rd.getTypeProprietary())) {
			w.writeStartElement(ns, "Tp");
			w.writeStartElement(ns, "CdOrPrtry");
			if (!isBlank(rd.getTypeCode())) {
				el(w, "Cd", rd.getTypeCode());
			} else {
				el(w, "Prtry", rd.getTypeProprietary());
			}
			w.writeEndElement();
			el(w, "Issr", rd.getTypeIssuer());
			w.writeEndElement();
		}
		el(w, "Nb", rd.getNumber());
		el(w, "RltdDt", rd.getRelatedDate());
		w.writeEndElement();
	}

	void writeRegulatoryReporting(XMLStreamWriter w, MigrationRegulatoryReporting rr)
			throws Exception {
		// There is no null guard here, so whether a RgltryRptg element appears at all is decided
		// by the caller.
		w.writeStartElement(ns, "RgltryRptg");
		el(w, "DbtCdtRptgInd", rr.getDebitCreditReportingIndicator());
		if (!isBlank(rr.getAuthorityName()) || !isBlank(rr.getAuthorityCountry())) {
			w.writeStartElement(ns, "Authrty");
			el(w, "Nm", rr.getAuthorityName());
			el(w, "Ctry", rr.getAuthorityCountry());
			w.writeEndElement();
		}
		for (MigrationRegulatoryDetail d : rr.getDetails()) {
			w.writeStartElement(ns, "Dtls");
			el(w, "Tp", d.getType());
			el(w, "Dt", d.getDate());
			el(w, "Ctry", d.getCountry());
			el(w, "Cd", d.getCode());
			// Amt needs both amount and currency; the amount string is written as given, with the
			// currency as a Ccy attribute.
			if (!isBlank(d.getAmount()) && !isBlank(d.getAmountCurrency())) {
				w.writeStartElement(ns, "Amt");
				// The attribute is written without a namespace, so it carries no prefix.
				w.writeAttribute("Ccy", d.getAmountCurrency());
				w.writeCharacters(d.getAmount());
				w.writeEndElement();
			}
			// Every non-blank Inf is written, with no cap, unlike address lines and AddtlRmtInf.
			for (String info : d.getInformation()) {
				if (!isBlank(info)) {
					el(w, "Inf", info);
				}
			}
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	/**
	 * Writes a leaf element with the given text, skipping it entirely when
	 * the text is blank.
	 */
	void el(XMLStreamWriter w, String name, String text) throws Exception {
		if (isBlank(text)) {
			return;
		}
		w.writeStartElement(ns, name);
		w.writeCharacters(text);
		w.writeEndElement();
	}

	static String plainDecimal(BigDecimal value) {
		// toPlainString avoids exponent notation, so new BigDecimal("1E+3") yields "1000"; null
		// passes through, and el then skips it.
		return value == null ? null : value.toPlainString();
	}

	static boolean isBlank(String s) {
		// trim counts whitespace-only strings such as "  " as blank too.
		return s == null || s.trim().isEmpty();
	}

	static String prettyPrint(String rawXml) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		try {
			// An empty value forbids every protocol for external DTD and stylesheet access.
			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException ignored) {
			// Some implementations do not expose these attributes.
		}
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// Two-space indent width, set through the Apache xslt property that Xalan-based
		// transformers read.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		java.io.StringWriter out = new java.io.StringWriter();
		// With no stylesheet this is an identity transform: the string is parsed again and
		// re-serialised, so malformed input throws here.
		t.transform(new StreamSource(new StringReader(rawXml)),
				new StreamResult(out));
		return out.toString();
	}
}
