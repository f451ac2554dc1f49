/*
 * Parses the shared blocks of legacy ISO 20022 payment XML with a hand-driven StAX pull parser,
 * turning parties, accounts, agents, remittance and regulatory reporting into migration model
 * objects. Each parse method is entered just after its block's start tag was consumed, reads
 * children by local name, and returns on the first END_ELEMENT it sees. That works only because
 * every child handler (a nested parse method, readText or skipSubtree) consumes its child through
 * that child's own end tag. All methods share one reader and one findings list, and each finding
 * is located through the subclass's loc hook.
 */
package com.brirelio.pro.migration.extract;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Shared StAX building blocks for hand-written legacy ISO 20022 readers. These readers walk the raw
 * element tree.
 *
 * <p>This class holds the hardened-stream-reader factory, the finding emitters, and the sub-blocks
 * shared by the readers: party, account, agent, remittance information and regulatory reporting,
 * plus their postal-address, account-identification and code-choice leaves. These operate on a
 * caller-owned reader advanced to each block's opening element.
 */
abstract class LegacyIso20022Reader {

    /** The raw element-walk reader. */
    protected final XMLStreamReader reader;

    /** Findings accumulated by the extraction. */
    protected final List<MigrationExtractionFinding> findings = new ArrayList<>();

    /**
     * Stores the pull reader that every parse method advances in turn; the class never opens it
     * itself, and closeQuietly is the shared way to release one.
     */
    protected LegacyIso20022Reader(XMLStreamReader reader) {
        this.reader = reader;
    }

    /** Shared, hardened input-factory configuration: untrusted StAX is read with no DTD processing. */
    static XMLInputFactory hardenedFactory() {
        // The factory is created fresh on each call, so the two properties below apply only to
        // readers made from this instance.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // With DTD support and external entities both off, a DOCTYPE cannot define or pull in
        // entities, so text holds only what the document spells out literally.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /** Best-effort close of a StAX reader. */
    static void closeQuietly(XMLStreamReader reader) {
        try {
            // Closing a StAX reader frees the parser's own resources but, by the StAX contract,
            // leaves the underlying input stream open. A failing close is swallowed, so cleanup
            // never hides an earlier exception.
            reader.close();
        } catch (XMLStreamException ignored) {
            // Nothing actionable.
        }
    }

    /** The {@link MigrationSourceLocation} for the element whose tag is {@code tag} (subclass hook). */
    protected abstract MigrationSourceLocation loc(String tag);

    // -------------------------------------------------------------------------
    // Shared blocks
    // -------------------------------------------------------------------------

    /** Reads a party ({@code Nm} / {@code PstlAdr} / {@code Id} / {@code CtryOfRes} / {@code CtctDtls}). */
    protected MigrationParty parseParty() throws XMLStreamException {
        // Party fields go through a builder, so a party with none of the known children still
        // builds, with every field left unset.
        MigrationParty.Builder b = MigrationParty.builder();
        // This is the loop shape every block parser shares. Each known START_ELEMENT is handed to
        // a handler that consumes the child through its end tag, so the next END_ELEMENT seen here
        // is this block's own. If the input ends early, hasNext turns false and the block is built
        // from whatever was read.
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Nm".equals(n)) {
                    b.name(readText());
                } else if ("PstlAdr".equals(n)) {
                    b.postalAddress(parsePostalAddress());
                } else if ("Id".equals(n)) {
                    // The party Id is itself a choice block, and the result may be null when it
                    // holds neither OrgId nor PrvtId.
                    b.identification(parsePartyIdentification());
                } else if ("CtryOfRes".equals(n)) {
                    b.countryOfResidence(readText());
                } else if ("CtctDtls".equals(n)) {
                    b.contactDetails(parseContactDetails());
                } else {
                    // An unknown child is consumed in full; otherwise its own end tag would reach
                    // the END_ELEMENT branch and close the party early.
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        // Built on the break at the party's end tag, leaving the reader just past it, so the
        // caller's loop resumes with the next sibling.
        return b.build();
    }

    /** Reads a postal address ({@code AdrTp}/{@code Dept}/{@code SubDept}/{@code StrtNm}/{@code BldgNb}/{@code PstCd}/{@code TwnNm}/{@code CtrySubDvsn}/{@code Ctry}/{@code AdrLine}). */
    protected MigrationPostalAddress parsePostalAddress() throws XMLStreamException {
        // Each named address child is read as trimmed text; nested markup inside a leaf is
        // flattened into that text rather than rejected.
        MigrationPostalAddress.Builder b = MigrationPostalAddress.builder();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("AdrTp".equals(n)) {
                    b.addressType(readText());
                } else if ("Dept".equals(n)) {
                    b.department(readText());
                } else if ("SubDept".equals(n)) {
                    b.subDepartment(readText());
                } else if ("StrtNm".equals(n)) {
                    b.streetName(readText());
                } else if ("BldgNb".equals(n)) {
                    b.buildingNumber(readText());
                } else if ("PstCd".equals(n)) {
                    b.postCode(readText());
                } else if ("TwnNm".equals(n)) {
                    b.townName(readText());
                } else if ("CtrySubDvsn".equals(n)) {
                    b.countrySubDivision(readText());
                } else if ("Ctry".equals(n)) {
                    b.country(readText());
                } else if ("AdrLine".equals(n)) {
                    // AdrLine may repeat; each occurrence is passed to the builder separately and
                    // in document order.
                    b.addressLine(readText());
                } else {
                    // Unknown address children are skipped whole so the loop stays aligned on the
                    // address's own end tag.
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return b.build();
    }

    /** Reads a party identification ({@code OrgId} or {@code PrvtId}); null when neither is present. */
    protected MigrationPartyIdentification parsePartyIdentification() throws XMLStreamException {
        // The kind stays null unless an OrgId or PrvtId is seen. If both occur, the later one
        // decides the kind while the entries of both end up in one list.
        MigrationPartyIdentification.Kind kind = null;
        List<MigrationIdEntry> entries = new ArrayList<>();
        // A one-slot array serves as a mutable holder, so parseIdEntries can hand back a birth
        // block alongside the entries it appends.
        MigrationDateAndPlaceOfBirth[] birth = new MigrationDateAndPlaceOfBirth[1];
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("OrgId".equals(n)) {
                    kind = MigrationPartyIdentification.Kind.ORGANISATION;
                    // The shared list is passed in, so an OrgId's entries stay in place when a
                    // later PrvtId adds its own after them.
                    parseIdEntries(entries, birth);
                } else if ("PrvtId".equals(n)) {
                    kind = MigrationPartyIdentification.Kind.PRIVATE;
                    parseIdEntries(entries, birth);
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        // Null, rather than an empty identification, is the signal that the Id block held neither
        // recognised branch.
        if (kind == null) {
            return null;
        }
        return new MigrationPartyIdentification(kind, entries, birth[0]);
    }

    /** Reads the organisation/private identification children into entries (and the birth block). */
    private void parseIdEntries(List<MigrationIdEntry> entries, MigrationDateAndPlaceOfBirth[] birth)
            throws XMLStreamException {
        // Records where this block's entries begin, so a following Issr is only merged into an
        // entry read in this same call and never into an entry from an earlier OrgId or PrvtId.
        int first = entries.size();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("DtAndPlcOfBirth".equals(n)) {
                    // Only one birth block is kept; a later DtAndPlcOfBirth overwrites an earlier
                    // one, even one from another branch.
                    birth[0] = parseDateAndPlaceOfBirth();
                } else if ("Issr".equals(n) && entries.size() > first) {
                    // A v02 PrvtId carries Issr beside its id: it is the issuer of the entry just
                    // read, not an entry of its own.
                    MigrationIdEntry id = entries.remove(entries.size() - 1);
                    // The last entry is rebuilt with the Issr text as its issuer. For example, an
                    // entry read from <DrvrsLicNb>123</DrvrsLicNb> followed by <Issr>XY</Issr>
                    // becomes one entry: scheme DrvrsLicNb, value 123, issuer XY. An Issr that
                    // comes before any entry fails the size guard and becomes an entry named Issr.
                    entries.add(new MigrationIdEntry(id.getScheme(), id.getValue(), readText(),
                            id.getSchemeCode(), id.getSchemeProprietary()));
                } else {
                    // Every other child becomes an entry keyed by its own element
                    // name, so unknown schemes are kept instead of skipped.
                    entries.add(parseIdEntry(n));
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads one identification leaf named {@code scheme}: {@code Id}/{@code Issr}/{@code SchmeNm}, or plain text. */
    private MigrationIdEntry parseIdEntry(String scheme) throws XMLStreamException {
        String value = null;
        String issuer = null;
        String schemeCode = null;
        String schemeProprietary = null;
        // Gathers any text sitting directly inside the leaf, so an identification given as a bare
        // value works as well as one wrapped in Id.
        StringBuilder direct = new StringBuilder();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) {
                // Whitespace between child elements lands here too, which is why the fallback
                // below trims before testing.
                direct.append(reader.getText());
            } else if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Id".equals(n)) {
                    value = readText();
                } else if ("Issr".equals(n)) {
                    issuer = readText();
                } else if ("SchmeNm".equals(n)) {
                    // SchmeNm holds a Cd or Prtry choice, returned as a two-slot array {code,
                    // proprietary}.
                    String[] cp = parseCodeChoice();
                    schemeCode = cp[0];
                    schemeProprietary = cp[1];
                } else {
                    // Unknown children are skipped, and their text never reaches the direct
                    // buffer, because skipSubtree does not collect text.
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        // The direct text is used only when no Id child gave a value. For example, <AnyBIC>
        // AAAABBCC </AnyBIC> yields scheme AnyBIC with value AAAABBCC, while
        // <Othr><Id>1</Id></Othr> keeps 1 and ignores the whitespace around it. A value made only
        // of whitespace stays null.
        if (value == null && direct.toString().trim().length() > 0) {
            value = direct.toString().trim();
        }
        return new MigrationIdEntry(scheme, value, issuer, schemeCode, schemeProprietary);
    }

    /** Reads a date and place of birth ({@code BirthDt}/{@code PrvcOfBirth}/{@code CityOfBirth}/{@code CtryOfBirth}). */
    private MigrationDateAndPlaceOfBirth parseDateAndPlaceOfBirth() throws XMLStreamException {
        // Each part is a local, so a repeated child keeps its last occurrence, and absent parts
        // stay null.
        String birthDate = null;
        String province = null;
        String city = null;
        String country = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("BirthDt".equals(n)) {
                    birthDate = readText();
                } else if ("PrvcOfBirth".equals(n)) {
                    province = readText();
                } else if ("CityOfBirth".equals(n)) {
                    city = readText();
                } else if ("CtryOfBirth".equals(n)) {
                    country = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationDateAndPlaceOfBirth(birthDate, province, city, country);
    }

    /** Reads contact details as element-name/text pairs; {@code Othr} is skipped. */
    private MigrationContactDetails parseContactDetails() throws XMLStreamException {
        // Contact details are kept generically, in document order with duplicates, so child names
        // need no fixed list here.
        List<MigrationNamedValue> entries = new ArrayList<>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // Othr is the one child not flattened. It is skipped as a whole subtree and leaves
                // no entry.
                if ("Othr".equals(n)) {
                    skipSubtree();
                } else {
                    // Every other child becomes a name/text pair, e.g. <NmPrfx>MIST</NmPrfx> gives
                    // (NmPrfx, MIST). Nested markup inside is flattened into the text.
                    entries.add(new MigrationNamedValue(n, readText()));
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationContactDetails(entries);
    }

    /** Reads an account ({@code Id} account identification / {@code Ccy} / {@code Nm} / {@code Tp}). */
    protected MigrationAccount parseAccount() throws XMLStreamException {
        MigrationAccount.Builder b = MigrationAccount.builder();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Id".equals(n)) {
                    // The account Id is a choice of identification schemes, and parseAccountId
                    // writes whichever one is present straight into this builder.
                    parseAccountId(b);
                } else if ("Ccy".equals(n)) {
                    b.currency(readText());
                } else if ("Nm".equals(n)) {
                    b.name(readText());
                } else if ("Tp".equals(n)) {
                    // A type given as plain text (no Cd or Prtry child) comes back in the code
                    // slot.
                    String[] cp = parseCodeChoice();
                    b.typeCode(cp[0]);
                    b.typeProprietary(cp[1]);
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return b.build();
    }

    /**
     * Reads an account identification ({@code IBAN}/{@code BBAN}/{@code UPIC} plain text, or
     * {@code PrtryAcct}/{@code Othr}). A non-IBAN scheme is preserved on the account but raises a
     * finding — SEPA payments expect an IBAN.
     */
    private void parseAccountId(MigrationAccount.Builder b) throws XMLStreamException {
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // An IBAN raises no finding; only the non-IBAN branches below report one.
                if ("IBAN".equals(n)) {
                    b.iban(readText());
                } else if ("BBAN".equals(n) || "UPIC".equals(n)) {
                    // BBAN and UPIC are plain-text leaves, so the element name serves as both
                    // scheme and scheme code, and a finding located at that element is added.
                    b.otherId(readText());
                    b.otherScheme(n);
                    b.otherSchemeCode(n);
                    emitNonIbanAccount(n);
                } else if ("PrtryAcct".equals(n)) {
                    // PrtryAcct holds an Id and an optional Issr; its id and issuer go to the
                    // other-identification fields, with the element name as the scheme.
                    String[] idIssr = readGenericId();
                    b.otherId(idIssr[0]);
                    b.otherIssuer(idIssr[1]);
                    b.otherScheme(n);
                    emitNonIbanAccount(n);
                } else if ("Othr".equals(n)) {
                    // The Othr children (Id, SchmeNm, Issr) are read first; the scheme name is set
                    // afterwards to the literal Othr, while any SchmeNm code stays in
                    // otherSchemeCode.
                    parseOtherAccount(b);
                    b.otherScheme(n);
                    // The finding is added after the Othr block is consumed, whereas the BBAN,
                    // UPIC and PrtryAcct branches add theirs at the same point relative to
                    // reading.
                    emitNonIbanAccount(n);
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads the generic account identification children ({@code Id}/{@code SchmeNm}/{@code Issr}). */
    private void parseOtherAccount(MigrationAccount.Builder b) throws XMLStreamException {
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Id".equals(n)) {
                    b.otherId(readText());
                } else if ("SchmeNm".equals(n)) {
                    // The scheme-name choice fills both slots: the Cd code or a bare text value
                    // goes to the code, and Prtry goes to the proprietary.
                    String[] cp = parseCodeChoice();
                    b.otherSchemeCode(cp[0]);
                    b.otherSchemeProprietary(cp[1]);
                } else if ("Issr".equals(n)) {
                    b.otherIssuer(readText());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads an agent ({@code FinInstnId}; {@code BrnchId} is reported and skipped). */
    protected MigrationAgent parseAgent() throws XMLStreamException {
        MigrationAgent.Builder b = MigrationAgent.builder();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("FinInstnId".equals(n)) {
                    // Only FinInstnId reaches the builder. Other children are skipped without a
                    // finding, except BrnchId, which is reported below.
                    parseFinancialInstitutionId(b);
                } else if ("BrnchId".equals(n)) {
                    // Branch identification is reported but not kept.
                    emitUnmodeled(MigrationFindingCode.AGENT_BRANCH, "BrnchId",
                            "An agent branch identification was found. Its contents were not preserved in the migrated file.");
                    skipSubtree();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return b.build();
    }

    /**
     * Reads a financial institution identification ({@code BIC}/{@code ClrSysMmbId}/{@code Nm}/
     * {@code PstlAdr}/{@code Othr}/{@code PrtryId}/{@code NmAndAdr}/{@code CmbndId}). {@code Othr} is
     * preserved (not silently aliased to BIC).
     */
    private void parseFinancialInstitutionId(MigrationAgent.Builder b) throws XMLStreamException {
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("BIC".equals(n)) {
                    b.bic(readText());
                } else if ("ClrSysMmbId".equals(n)) {
                    // The clearing-system member block writes its system code or proprietary and
                    // member id directly into the agent builder.
                    parseClearingSystemMemberId(b);
                } else if ("Nm".equals(n)) {
                    b.name(readText());
                } else if ("PstlAdr".equals(n)) {
                    b.postalAddress(parsePostalAddress());
                } else if ("Othr".equals(n) || "PrtryId".equals(n)) {
                    // Othr and PrtryId share one shape, Id plus optional Issr, so both feed the
                    // same other-id and issuer fields.
                    String[] idIssr = readGenericId();
                    b.otherId(idIssr[0]);
                    b.otherIssuer(idIssr[1]);
                } else if ("NmAndAdr".equals(n)) {
                    // The finding is added before parseNameAndAddress moves the reader, and the
                    // name and address are then written to the same builder fields as plain Nm and
                    // PstlAdr.
                    emitNormalized(MigrationFindingCode.NAME_AND_ADDRESS_AGENT, "NmAndAdr",
                            "An agent identified by name and postal address was normalized to the standard agent name and postal address fields.");
                    parseNameAndAddress(b);
                } else if ("CmbndId".equals(n)) {
                    // Combined identification: its children are read with this same parser.
                    emitNormalized(MigrationFindingCode.COMBINED_AGENT_ID, "CmbndId",
                            "A combined agent identification was normalized to the standard agent identification fields.");
                    // The recursive call consumes everything up to the CmbndId end tag, so its
                    // BIC, name, address or other id land in this builder. The outer loop then
                    // carries on with the next FinInstnId child.
                    parseFinancialInstitutionId(b);
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads a name-and-address block ({@code Nm} / {@code Adr}). */
    private void parseNameAndAddress(MigrationAgent.Builder b) throws XMLStreamException {
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Nm".equals(n)) {
                    b.name(readText());
                } else if ("Adr".equals(n)) {
                    // Adr has the same child layout as PstlAdr, so the postal-address parser is
                    // reused and its result fills the agent's address.
                    b.postalAddress(parsePostalAddress());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads a clearing system member identification ({@code ClrSysId}; member id from {@code MmbId}/{@code Id}/{@code Prtry}). */
    private void parseClearingSystemMemberId(MigrationAgent.Builder b) throws XMLStreamException {
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("ClrSysId".equals(n)) {
                    // The clearing-system id may be a Cd or Prtry choice or plain text; plain text
                    // lands in the code slot.
                    String[] cp = parseCodeChoice();
                    b.clearingSystemIdCode(cp[0]);
                    b.clearingSystemIdProprietary(cp[1]);
                } else if ("MmbId".equals(n) || "Id".equals(n) || "Prtry".equals(n)) {
                    // MmbId, Id and Prtry are all taken as the member id; they call the same
                    // builder setter.
                    b.clearingSystemMemberId(readText());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
    }

    /** Reads remittance information ({@code Ustrd} repeated / {@code Strd}). */
    protected MigrationRemittanceInfo parseRemittance() throws XMLStreamException {
        // Both lists keep every occurrence in document order. A block with neither child yields
        // two empty lists rather than nulls.
        List<String> unstructured = new ArrayList<>();
        List<MigrationStructuredRemittance> structured = new ArrayList<>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Ustrd".equals(n)) {
                    unstructured.add(readText());
                } else if ("Strd".equals(n)) {
                    structured.add(parseStructuredRemittance());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationRemittanceInfo(unstructured, structured);
    }

    /** Reads structured remittance information ({@code CdtrRefInf} / {@code AddtlRmtInf} / referred-document slices). */
    private MigrationStructuredRemittance parseStructuredRemittance() throws XMLStreamException {
        String creditorReference = null;
        String creditorReferenceTypeCode = null;
        String creditorReferenceTypeProprietary = null;
        String creditorReferenceTypeIssuer = null;
        List<String> additional = new ArrayList<>();
        List<MigrationReferredDocument> referredDocs = new ArrayList<>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("CdtrRefInf".equals(n)) {
                    // The result is a fixed four-slot array in the order ref, type code, type
                    // proprietary, type issuer; the indexes below must match
                    // parseCreditorReference's return.
                    String[] ref = parseCreditorReference();
                    creditorReference = ref[0];
                    creditorReferenceTypeCode = ref[1];
                    creditorReferenceTypeProprietary = ref[2];
                    creditorReferenceTypeIssuer = ref[3];
                } else if ("AddtlRmtInf".equals(n)) {
                    // AddtlRmtInf may repeat, and each one is appended as its own string.
                    additional.add(readText());
                } else if ("RfrdDocInf".equals(n)) {
                    // Each RfrdDocInf becomes its own referred-document entry, so several referred
                    // documents stay separate.
                    referredDocs.add(parseReferredDocument());
                } else if ("RfrdDocAmt".equals(n) || "RfrdDocRltdDt".equals(n)) {
                    // Referred-document amount/date: reported via a finding, contents not kept.
                    emitUnmodeled(MigrationFindingCode.STRUCTURED_REMITTANCE_DETAIL, n,
                            "Referred-document amount/date information was found. Its contents were not preserved in the migrated file.");
                    skipSubtree();
                } else if ("Invcr".equals(n) || "Invcee".equals(n) || "TaxRmt".equals(n)
                        || "GrnshmtRmt".equals(n) || "AddtlStrdInf".equals(n)) {
                    // Other structured remittance detail: reported via a finding, contents not kept.
                    emitUnmodeled(MigrationFindingCode.STRUCTURED_REMITTANCE_DETAIL, n,
                            "Structured remittance detail beyond creditor reference and additional information was found. Its contents were not preserved in the migrated file.");
                    skipSubtree();
                } else {
                    // Children outside the recognised and reported sets are dropped without a
                    // finding.
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationStructuredRemittance(creditorReference, creditorReferenceTypeCode,
                creditorReferenceTypeProprietary, creditorReferenceTypeIssuer, additional, referredDocs);
    }

    /** Reads creditor reference information → {@code {ref, typeCode, typeProprietary, typeIssuer}}. */
    private String[] parseCreditorReference() throws XMLStreamException {
        String ref = null;
        String typeCode = null;
        String typeProprietary = null;
        String typeIssuer = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // Either name of each pair fills the same slot, so a block using CdtrRef and
                // CdtrRefTp reads the same as one using Ref and Tp.
                if ("Ref".equals(n) || "CdtrRef".equals(n)) {
                    ref = readText();
                } else if ("Tp".equals(n) || "CdtrRefTp".equals(n)) {
                    // The type comes back as {code, proprietary, issuer}, matching
                    // parseCreditorReferenceType's return order.
                    String[] tp = parseCreditorReferenceType();
                    typeCode = tp[0];
                    typeProprietary = tp[1];
                    typeIssuer = tp[2];
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new String[] { ref, typeCode, typeProprietary, typeIssuer };
    }

    /** Reads a creditor reference type ({@code CdOrPrtry} choice / {@code Cd} / {@code Prtry} / {@code Issr}). */
    private String[] parseCreditorReferenceType() throws XMLStreamException {
        String code = null;
        String prtry = null;
        String issuer = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // The type's code or proprietary may sit inside a CdOrPrtry wrapper or appear as
                // direct Cd and Prtry children. Whichever comes last in the document sets each
                // slot.
                if ("CdOrPrtry".equals(n)) {
                    String[] cp = parseCodeChoice();
                    code = cp[0];
                    prtry = cp[1];
                } else if ("Cd".equals(n)) {
                    // A direct Cd overwrites a code taken earlier from CdOrPrtry, and vice versa.
                    code = readText();
                } else if ("Prtry".equals(n)) {
                    prtry = readText();
                } else if ("Issr".equals(n)) {
                    issuer = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new String[] { code, prtry, issuer };
    }

    /** Reads referred document information ({@code Nb} / {@code Tp} code-or-prtry / {@code RltdDt}). */
    private MigrationReferredDocument parseReferredDocument() throws XMLStreamException {
        String typeCode = null;
        String typeProprietary = null;
        String typeIssuer = null;
        String number = null;
        String relatedDate = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // Tp or RfrdDocTp are parsed into {code, proprietary, issuer}, unpacked in that
                // order.
                if ("Tp".equals(n) || "RfrdDocTp".equals(n)) {
                    String[] tp = parseReferredDocumentType();
                    typeCode = tp[0];
                    typeProprietary = tp[1];
                    typeIssuer = tp[2];
                } else if ("Nb".equals(n) || "RfrdDocNb".equals(n)) {
                    number = readText();
                } else if ("RltdDt".equals(n)) {
                    relatedDate = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationReferredDocument(typeCode, typeProprietary, typeIssuer, number, relatedDate);
    }

    /** Reads a referred document type → {@code {code, proprietary, issuer}}. */
    private String[] parseReferredDocumentType() throws XMLStreamException {
        String code = null;
        String prtry = null;
        String issuer = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // Same rules as parseCreditorReferenceType: a CdOrPrtry wrapper or direct Cd and
                // Prtry, with later elements overwriting earlier ones.
                if ("CdOrPrtry".equals(n)) {
                    String[] cp = parseCodeChoice();
                    code = cp[0];
                    prtry = cp[1];
                } else if ("Cd".equals(n)) {
                    code = readText();
                } else if ("Prtry".equals(n)) {
                    prtry = readText();
                } else if ("Issr".equals(n)) {
                    issuer = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new String[] { code, prtry, issuer };
    }

    /** Reads regulatory reporting ({@code DbtCdtRptgInd} / {@code Authrty} / repeated {@code Dtls} or {@code RgltryDtls}). */
    protected MigrationRegulatoryReporting parseRegulatoryReporting() throws XMLStreamException {
        String indicator = null;
        String authorityName = null;
        String authorityCountry = null;
        List<MigrationRegulatoryDetail> details = new ArrayList<>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("DbtCdtRptgInd".equals(n)) {
                    indicator = readText();
                } else if ("Authrty".equals(n)) {
                    // The authority comes back as {name, country}; a missing part stays null.
                    String[] auth = parseRegulatoryAuthority();
                    authorityName = auth[0];
                    authorityCountry = auth[1];
                } else if ("Dtls".equals(n) || "RgltryDtls".equals(n)) {
                    // Dtls and RgltryDtls both add a detail. Each occurrence is kept, so the list
                    // length equals the number of such children.
                    details.add(parseRegulatoryDetail());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationRegulatoryReporting(indicator, authorityName, authorityCountry, details);
    }

    /** Reads a regulatory authority → {@code {name, country}}. */
    private String[] parseRegulatoryAuthority() throws XMLStreamException {
        String name = null;
        String country = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                // Each slot accepts two element names, and the later of two competing elements
                // wins.
                if ("Nm".equals(n) || "AuthrtyNm".equals(n)) {
                    name = readText();
                } else if ("Ctry".equals(n) || "AuthrtyCtry".equals(n)) {
                    country = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new String[] { name, country };
    }

    /** Reads a regulatory detail ({@code Tp}/{@code Dt}/{@code Ctry}/{@code Cd}/{@code Amt@Ccy}/{@code Inf}*). */
    private MigrationRegulatoryDetail parseRegulatoryDetail() throws XMLStreamException {
        String type = null;
        String date = null;
        String country = null;
        String code = null;
        String amount = null;
        String amountCurrency = null;
        List<String> information = new ArrayList<>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Tp".equals(n)) {
                    // Tp here is read as plain text, not as a code choice, so Cd or Prtry children
                    // inside it would be flattened into one string.
                    type = readText();
                } else if ("Dt".equals(n)) {
                    date = readText();
                } else if ("Ctry".equals(n)) {
                    country = readText();
                } else if ("Cd".equals(n)) {
                    code = readText();
                } else if ("Amt".equals(n)) {
                    // The Ccy attribute must be read first: attributes are only available while
                    // the reader is on the START_ELEMENT, and readText moves past it. With no Ccy
                    // attribute, getAttributeValue returns null.
                    amountCurrency = reader.getAttributeValue(null, "Ccy");
                    amount = readText();
                } else if ("Inf".equals(n)) {
                    // Inf may repeat, and each occurrence is added in order.
                    information.add(readText());
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new MigrationRegulatoryDetail(type, date, country, code, amount, amountCurrency, information);
    }

    /** Reads a {@code *Choice} holding {@code Cd} or {@code Prtry} → {@code {code, proprietary}} (text-only leaf also accepted). */
    protected String[] parseCodeChoice() throws XMLStreamException {
        String code = null;
        String prtry = null;
        // Collects text lying directly inside the choice element, so a bare value such as
        // <Tp>CACC</Tp> can be read like a Cd child.
        StringBuilder direct = new StringBuilder();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) {
                direct.append(reader.getText());
            } else if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Cd".equals(n)) {
                    code = readText();
                } else if ("Prtry".equals(n)) {
                    prtry = readText();
                } else {
                    // Unknown children are skipped, and their text is not added to the direct
                    // buffer.
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        // The bare text is used only when neither Cd nor Prtry was found. For example,
        // <Tp>CACC</Tp> gives {CACC, null}; <Tp><Prtry>X</Prtry></Tp> gives {null, X}, ignoring
        // the whitespace collected around Prtry; an element with only whitespace gives {null,
        // null}.
        if (code == null && prtry == null && direct.toString().trim().length() > 0) {
            code = direct.toString().trim();
        }
        return new String[] { code, prtry };
    }

    /** Reads a generic {@code Id}/{@code Issr} leaf → {@code {id, issuer}}. */
    protected String[] readGenericId() throws XMLStreamException {
        // Returns {id, issuer}, each null when its child is absent; a repeated child keeps its
        // last value.
        String id = null;
        String issuer = null;
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                String n = reader.getLocalName();
                if ("Id".equals(n)) {
                    id = readText();
                } else if ("Issr".equals(n)) {
                    issuer = readText();
                } else {
                    skipSubtree();
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return new String[] { id, issuer };
    }

    // -------------------------------------------------------------------------
    // Findings
    // -------------------------------------------------------------------------

    protected void emitNormalized(MigrationFindingCode code, String element, String message) {
        // The finding's location comes from the subclass's loc for the element name passed in, so
        // callers add findings before consuming the element they report.
        findings.add(MigrationExtractionFinding.normalized(code, element, message, loc(element)));
    }

    protected void emitUnmodeled(MigrationFindingCode code, String element, String message) {
        // Used for content that is recognised but not carried into the model, such as branch ids
        // and referred-document amounts.
        findings.add(MigrationExtractionFinding.unmodeled(code, element, message, loc(element)));
    }

    protected void emitUnsupported(MigrationFindingCode code, String element, String message) {
        // Has the same shape as the two emitters above, with the unsupported disposition.
        findings.add(MigrationExtractionFinding.unsupported(code, element, message, loc(element)));
    }

    /** Reports a preserved non-IBAN account identification (warning-grade). */
    protected void emitNonIbanAccount(String scheme) {
        // Unlike the generic emitters, this fixes the disposition at NORMALIZED and the impact at
        // WARNING, and uses the scheme's element name, e.g. BBAN, both as the reported element and
        // for loc.
        findings.add(MigrationExtractionFinding.of(MigrationFindingCode.NON_IBAN_ACCOUNT,
                MigrationDataDisposition.NORMALIZED, MigrationImpact.WARNING, scheme,
                "A non-IBAN account identification (" + scheme + ") was preserved; SEPA payments normally use an IBAN.",
                loc(scheme)));
    }

    // -------------------------------------------------------------------------
    // Skipping / text
    // -------------------------------------------------------------------------

    /** Concatenated, trimmed text of the current element's whole subtree; consumes up to its end. */
    protected String readText() throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        // Depth starts at 1 because the caller already consumed this element's START_ELEMENT; the
        // loop ends on the matching END_ELEMENT, leaving the reader just past it.
        int depth = 1;
        while (depth > 0 && reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) {
                // Text is gathered at every depth. For <Nm>Ab<X>c</X> </Nm>, depth goes 1→2→1→0,
                // the buffer holds "Abc " and the result is "Abc".
                sb.append(reader.getText());
            } else if (ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        // An empty element yields an empty string, never null, so only an absent element leaves a
        // field null.
        return sb.toString().trim();
    }

    /** Skips the entire subtree of the current (already-consumed START) element. */
    protected void skipSubtree() throws XMLStreamException {
        // Same depth count as readText without collecting text. For <A><B/><C>t</C></A>, entered
        // after A's start tag, depth goes 1→2→1→2→1→0 and the reader stops just past </A>.
        int depth = 1;
        // If input ends before the matching end tag, the loop stops when hasNext turns false, and
        // the caller then sees no END_ELEMENT for its own block.
        while (depth > 0 && reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Value parsing helpers (unparseable values become null)
    // -------------------------------------------------------------------------

    protected static Boolean parseBoolean(String value) {
        // A missing value maps to null rather than false, so callers can tell absent from
        // negative.
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // Matching ignores case and surrounding whitespace, and accepts 1 and 0 as well; so " TRUE
        // " gives TRUE and "0" gives FALSE.
        if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
            return Boolean.FALSE;
        }
        // Any other text, such as "yes", yields null instead of an exception.
        return null;
    }

    protected static Integer parseInt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42. A decimal like "4.2", an
            // empty string and a value past the int range such as "3000000000" all throw
            // NumberFormatException and come back as null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected static BigDecimal parseDecimal(String value) {
        // Blank input is caught before construction, so "" and "  " both give null.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // BigDecimal accepts signs and exponent notation, so "1e3" parses to 1E+3 with its
            // scale kept; text like "12,50" throws and yields null.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Uniform {@code "N transaction(s)"} count phrasing for messages ({@code "0 transactions"} is plural). */
    protected static String transactionCountPhrase(int count) {
        // Only exactly 1 takes the singular: 1 gives "1 transaction", while 0, 2 and negatives
        // such as -1 take the plural.
        return count + (count == 1 ? " transaction" : " transactions");
    }
}
