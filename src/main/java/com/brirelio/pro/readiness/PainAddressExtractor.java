package com.brirelio.pro.readiness;

import com.brirelio.pro.schema.SepaSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Extracts the address-bearing party occurrences of a SEPA credit transfer or
 * direct debit initiation XML file for the address-readiness analysis.
 *
 * <h2>What it extracts</h2>
 *
 * <p>This collects the party occurrences that may carry postal-address data;
 * when such an address is present its fields are captured:
 *
 * <ul>
 *   <li>the initiating party ({@code InitgPty});
 *   <li>the debtor ({@code Dbtr}), creditor ({@code Cdtr}) and the ultimate
 *       debtor or creditor ({@code UltmtDbtr} / {@code UltmtCdtr}) of each
 *       credit transfer and direct debit transaction.
 * </ul>
 *
 * <p>Account information ({@code DbtrAcct}, {@code CdtrAcct} and the agent
 * elements) is never captured; the API returns only party roles, party names,
 * transaction identifiers and address fields.
 *
 * <h2>Namespace independence</h2>
 *
 * <p>Elements are matched on their local name only, never on a fixed
 * namespace, so PAIN 001 and PAIN 008 files are read through the same rules.
 * The message version is detected from the namespace of the root element.
 *
 * <p>The reader is StAX streaming, using a hardened {@link XMLInputFactory}
 * (DTDs and external entities disabled) so extraction is safe against XXE and
 * does not need the whole file in memory.
 */
public final class PainAddressExtractor {

    /**
     * Maps the local name of a party element to its role; lookups ignore the namespace, so the
     * same table serves every supported message version.
     */
    private static final Map<String, AddressPartyRole> PARTY_ROLES = partyRoles();

    private static Map<String, AddressPartyRole> partyRoles() {
        Map<String, AddressPartyRole> roles = new HashMap<>();
        roles.put("InitgPty", AddressPartyRole.INITIATING_PARTY);
        roles.put("Dbtr", AddressPartyRole.DEBTOR);
        roles.put("UltmtDbtr", AddressPartyRole.ULTIMATE_DEBTOR);
        roles.put("Cdtr", AddressPartyRole.CREDITOR);
        roles.put("UltmtCdtr", AddressPartyRole.ULTIMATE_CREDITOR);
        return Collections.unmodifiableMap(roles);
    }

    /**
     * Extracts the address-bearing party occurrences from the XML file at the
     * supplied path, in document order.
     *
     * @param xmlFile the PAIN file to read (must not be {@code null})
     * @return the address occurrences in document order (may be empty)
     * @throws AddressExtractionException if the file cannot be read, is not
     *     well-formed XML, or its namespace is not a supported message version
     */
    public List<AddressOccurrence> extract(Path xmlFile) throws AddressExtractionException {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        if (!Files.isRegularFile(xmlFile) || !Files.isReadable(xmlFile)) {
            throw new AddressExtractionException(AddressExtractionException.Reason.UNREADABLE,
                    "The file could not be read.", null, null);
        }

        XMLInputFactory factory = hardenedFactory();
        try (InputStream in = Files.newInputStream(xmlFile)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                return read(reader);
            } finally {
                // The reader is closed before the stream so its resources are released even when
                // reading throws.
                closeQuietly(reader);
            }
        } catch (XMLStreamException e) {
            throw new AddressExtractionException(AddressExtractionException.Reason.MALFORMED,
                    "The file is not well-formed XML.", null, locationDetail(e));
        } catch (IOException e) {
            throw new AddressExtractionException(AddressExtractionException.Reason.UNREADABLE,
                    "The file could not be read.", null, null);
        }
    }

    private static List<AddressOccurrence> read(XMLStreamReader reader) throws XMLStreamException,
            AddressExtractionException {
        List<AddressOccurrence> out = new ArrayList<>();
        Deque<String> path = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        SepaSchema schema = null;

        int txCounter = 0;
        boolean inTransaction = false;
        Integer currentTxIndex = null;
        String currentEndToEndId = null;

        AddressPartyRole role = null;
        String partyElement = null;
        boolean partyInTransaction = false;
        Integer partyTxIndex = null;
        String partyName = null;
        boolean hasPostalAddress = false;
        AddressFields fields = null;

        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String local = reader.getLocalName();
                String parent = path.peek();

                // The first start element is the root, so its namespace alone decides the schema;
                // an unknown namespace aborts before any occurrence is collected.
                if (schema == null) {
                    schema = SepaSchema.forNamespace(reader.getNamespaceURI());
                    if (schema == null) {
                        throw new AddressExtractionException(
                                AddressExtractionException.Reason.UNSUPPORTED_NAMESPACE,
                                "The XML namespace does not match a supported SEPA message version.",
                                reader.getNamespaceURI(), null);
                    }
                }

                // Transactions are numbered from 1 in document order across all payment blocks,
                // and the end-to-end id is reset so a previous transaction's id never carries
                // over.
                if (isTransaction(local)) {
                    txCounter++;
                    inTransaction = true;
                    currentTxIndex = txCounter;
                    currentEndToEndId = null;
                }

                // Only the outermost party is tracked: while a party is open, a nested element
                // with a party name is ignored rather than starting a new occurrence, so its
                // fields fold into the enclosing one.
                if (role == null && PARTY_ROLES.containsKey(local)) {
                    role = PARTY_ROLES.get(local);
                    partyElement = local;
                    partyInTransaction = inTransaction;
                    // A party outside any transaction, such as the initiating party, gets no
                    // transaction index.
                    partyTxIndex = inTransaction ? currentTxIndex : null;
                    partyName = null;
                    hasPostalAddress = false;
                    fields = new AddressFields();
                }

                // The postal address counts only when it is a direct child of the party element,
                // so a PstlAdr deeper inside does not mark the party as address-bearing.
                if (role != null && "PstlAdr".equals(local) && partyElement.equals(parent)) {
                    hasPostalAddress = true;
                }

                path.push(local);
                // Text is cleared at every start tag, so a parent's value is only its text after
                // the last child closes; values are read only for leaf elements.
                text.setLength(0);
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                String local = reader.getLocalName();
                String value = text.toString().trim();
                path.pop();
                String parent = path.peek();

                // Every child of PstlAdr is offered to the accumulator; names it does not know are
                // dropped there.
                if (role != null && "PstlAdr".equals(parent)) {
                    fields.accept(local, value);
                }
                if (role != null && "Nm".equals(local) && partyElement.equals(parent)) {
                    partyName = value;
                }
                // Only the first EndToEndId under PmtId in a transaction is kept; it is read at
                // the party's end, so a party placed before PmtId in the transaction gets a null
                // id.
                if (inTransaction && currentEndToEndId == null && "EndToEndId".equals(local)
                        && "PmtId".equals(parent)) {
                    currentEndToEndId = value;
                }

                // Parties without a direct PstlAdr are dropped; the state is then cleared so the
                // next party element can open a new occurrence.
                if (role != null && local.equals(partyElement)) {
                    if (hasPostalAddress) {
                        out.add(fields.toOccurrence(schema, role,
                                partyInTransaction ? partyTxIndex : null,
                                partyInTransaction ? currentEndToEndId : null, partyName));
                    }
                    role = null;
                    partyElement = null;
                    fields = null;
                }

                if (isTransaction(local)) {
                    inTransaction = false;
                    currentTxIndex = null;
                    currentEndToEndId = null;
                }
                // Clearing here keeps trailing whitespace or text after a child from leaking into
                // the parent's value.
                text.setLength(0);
            }
            // Processing instructions, comments and other events ignored.
        }

        // Reaching the end without any start element means there was no root, which is reported as
        // malformed rather than as an empty result.
        if (schema == null) {
            throw new AddressExtractionException(AddressExtractionException.Reason.MALFORMED,
                    "The file contains no XML root element.", null, null);
        }
        return out;
    }

    /** Mutable per-occurrence accumulator for the captured address fields. */
    private static final class AddressFields {
        private String street;
        private String buildingNumber;
        private String postcode;
        private String town;
        private String country;
        private final List<String> addressLines = new ArrayList<>();

        void accept(String local, String value) {
            if ("StrtNm".equals(local)) {
                street = value;
            } else if ("BldgNb".equals(local)) {
                buildingNumber = value;
            } else if ("PstCd".equals(local)) {
                postcode = value;
            } else if ("TwnNm".equals(local)) {
                town = value;
            } else if ("Ctry".equals(local)) {
                country = value;
            } else if ("AdrLine".equals(local)) {
                // Address lines may repeat and are kept in document order; the other fields keep
                // only the last value seen.
                addressLines.add(value);
            }
        }

        AddressOccurrence toOccurrence(SepaSchema schema, AddressPartyRole role,
                Integer transactionIndex, String endToEndId, String partyName) {
            return AddressOccurrence.builder(role)
                    .sourceSchema(schema)
                    .transactionIndex(transactionIndex)
                    .endToEndId(endToEndId)
                    .partyName(partyName)
                    .street(street)
                    .buildingNumber(buildingNumber)
                    .postcode(postcode)
                    .town(town)
                    .country(country)
                    .addressLines(addressLines)
                    .build();
        }
    }

    private static boolean isTransaction(String local) {
        return "CdtTrfTxInf".equals(local) || "DrctDbtTxInf".equals(local);
    }

    private static XMLInputFactory hardenedFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Harden against XXE and entity expansion attacks.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    private static String locationDetail(XMLStreamException e) {
        // StAX uses -1 for an unknown line or column, so only positive numbers are reported, e.g.
        // "Problem found at line 12, column 5.".
        if (e.getLocation() != null && e.getLocation().getLineNumber() > 0) {
            StringBuilder sb = new StringBuilder("Problem found at line ")
                    .append(e.getLocation().getLineNumber());
            if (e.getLocation().getColumnNumber() > 0) {
                sb.append(", column ").append(e.getLocation().getColumnNumber());
            }
            return sb.append('.').toString();
        }
        return null;
    }

    private static void closeQuietly(XMLStreamReader reader) {
        try {
            reader.close();
        } catch (XMLStreamException ignored) {
            // best-effort cleanup
        }
    }
}
