/*
 * Parses a Define-XML file into plain records and writes one back out as text. read builds a DOM
 * and indexes every ItemDef by OID. It then walks each ItemGroupDef's ItemRefs in OrderNumber
 * order to produce Datasets of Variables, and finally turns each CodeList into coded entries plus
 * a map of descriptive facts. columns maps a Dataset's variables onto table column metadata, and
 * write emits a Define 2.1 document from Datasets by string building, escaping each value with
 * esc. The helpers compare namespace URIs or local names, never prefixes, so the prefixes a source
 * file uses do not matter.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes the data sets and variables of a Define-XML document (ODM {@code ItemGroupDef}s
 * with their {@code ItemDef}s, labels and {@code def:leaf} data files); reads its {@code CodeList}s.
 */
final class DefineXml {
    /**
     * Namespace URIs used by read and emitted by write; lookups against ODM compare the URI
     * exactly, so a file in another ODM namespace yields no ItemDefs or ItemGroupDefs.
     */
    static final String ODM = "http://www.cdisc.org/ns/odm/v1.3";
    static final String XLINK = "http://www.w3.org/1999/xlink";

    /** A variable; {@code keySequence} 0 for no key, {@code codeList} the OID of its CodeList. */
    record Variable(String name, @Nullable String label, @Nullable String dataType, int length, int keySequence,
            @Nullable String codeList) {
    }

    /**
     * A data set whose variables are in OrderNumber order as read; leaf is the xlink:href of its
     * data file, or null when absent or blank.
     */
    record Dataset(String name, @Nullable String label, @Nullable String leaf, List<Variable> variables) {
        /** The key variables of {@code aMeta} ascending in KeySequence order, {@code null} for none. */
        @Nullable DataTableOrder keyOrder(DataTableMeta aMeta) {
            // Example: variables A (KeySequence 2), B (1), C (0) and D (3, not a column of aMeta)
            // give the order B, A; C is no key and D is skipped because the table lacks it.
            DataTableColumnOrder[] keys = variables.stream().filter(v -> v.keySequence() > 0 && aMeta.containsColumn(v.name()))
                    .sorted(Comparator.comparingInt(Variable::keySequence))
                    .map(v -> DataTableColumnOrder.builder().column(v.name()).build()).toArray(DataTableColumnOrder[]::new);
            return keys.length == 0 ? null : DataTableOrder.builder().orders(keys).build();
        }

        /**
         * Returns the CodeList OID of the first variable named aVariable, ignoring case, that has
         * one, or null when no such variable carries a CodeListRef.
         */
        @Nullable String codeList(String aVariable) {
            return variables.stream().filter(v -> v.name().equalsIgnoreCase(aVariable)).map(Variable::codeList)
                    .filter(Objects::nonNull).findFirst().orElse(null);
        }
    }

    /** A CodeList: its coded values with their decodes, and its {@code format.*} facts (label, nciCode, ...). */
    record CodeList(String oid, List<LocalFormat.Entry> entries, Map<String, String> meta) {
    }

    /** The data sets and CodeLists of a define.xml. */
    record Define(List<Dataset> datasets, List<CodeList> codeLists) {
    }

    private DefineXml() {
    }

    /**
     * Parses aFile and returns its data sets and CodeLists; a parser failure and a file without
     * any ItemGroupDef both surface as IOException.
     */
    static Define read(Path aFile) throws IOException {
        org.w3c.dom.Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required: without it getLocalName and getNamespaceURI return
            // null and every namespace lookup below finds nothing.
            f.setNamespaceAware(true);
            // A DOCTYPE declaration makes parsing fail, and that failure is rethrown below as an
            // IOException naming the file.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            doc = f.newDocumentBuilder().parse(aFile.toFile());
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(aFile + " is not a readable define.xml: " + ex.getMessage(), ex);
        }
        // ItemDefs are indexed first because ItemRefs inside groups point to them by ItemOID; a
        // repeated OID keeps the last ItemDef.
        Map<String, Element> items = new HashMap<>();
        for (Element d : elements(doc.getElementsByTagNameNS(ODM, "ItemDef"))) {
            items.put(d.getAttribute("OID"), d);
        }
        List<Dataset> out = new ArrayList<>();
        for (Element g : elements(doc.getElementsByTagNameNS(ODM, "ItemGroupDef"))) {
            List<Element> refs = new ArrayList<>(children(g, ODM, "ItemRef"));
            // A missing or unparsable OrderNumber sorts as Integer.MAX_VALUE, that is last;
            // List.sort is stable, so ties keep document order. Example: OrderNumbers 2, none, 1
            // give the refs in the order 1, 2, none.
            refs.sort(Comparator.comparingInt(r -> number(r.getAttribute("OrderNumber"), Integer.MAX_VALUE)));
            List<Variable> vars = new ArrayList<>();
            for (Element r : refs) {
                Element d = items.get(r.getAttribute("ItemOID"));
                // An ItemRef whose ItemOID matches no ItemDef is dropped silently rather than
                // failing the read.
                if (d != null) {
                    List<Element> cl = children(d, ODM, "CodeListRef");
                    // Length and KeySequence default to 0 when absent; KeySequence comes from the
                    // ItemRef, not the ItemDef, and only the first CodeListRef counts.
                    vars.add(new Variable(d.getAttribute("Name"), label(d), d.getAttribute("DataType"),
                            number(d.getAttribute("Length"), 0), number(r.getAttribute("KeySequence"), 0),
                            cl.isEmpty() ? null : cl.get(0).getAttribute("CodeListOID")));
                }
            }
            String leaf = null;
            // Searches all descendants in any namespace, so def:leaf is found whatever its prefix;
            // with several leaves the last one wins.
            for (Element l : elements(g.getElementsByTagNameNS("*", "leaf"))) {
                leaf = l.getAttributeNS(XLINK, "href");
            }
            out.add(new Dataset(g.getAttribute("Name"), label(g), leaf == null || leaf.isBlank() ? null : leaf, vars));
        }
        // Checked before CodeLists are read, so a result without data sets is never returned.
        if (out.isEmpty()) {
            throw new IOException(aFile + " defines no data sets (no ItemGroupDef).");
        }
        Map<String, Element> standards = new HashMap<>();
        // Standards are indexed by OID so each CodeList can resolve its StandardOID below.
        for (Element d : elements(doc.getElementsByTagNameNS("*", "Standard"))) {
            standards.put(d.getAttribute("OID"), d);
        }
        List<CodeList> codeLists = new ArrayList<>();
        for (Element c : elements(doc.getElementsByTagNameNS(ODM, "CodeList"))) {
            List<LocalFormat.Entry> entries = new ArrayList<>();
            for (Element i : children(c, ODM, "CodeListItem")) {
                String v = i.getAttribute("CodedValue");
                // A CodeListItem yields its coded value twice and then its Decode text, falling
                // back to the coded value when there is no Decode.
                entries.add(new LocalFormat.Entry(v, v, Objects.requireNonNullElse(label(i, "Decode"), v)));
            }
            for (Element i : children(c, ODM, "EnumeratedItem")) {
                String v = i.getAttribute("CodedValue");
                // EnumeratedItems have no decode, so the coded value is used in all three places.
                entries.add(new LocalFormat.Entry(v, v, v));
            }
            Map<String, String> meta = new LinkedHashMap<>();
            meta.put("label", c.getAttribute("Name"));
            meta.put("oid", c.getAttribute("OID"));
            // Only an Alias whose Context is nci is kept, the first one if there are several.
            children(c, ODM, "Alias").stream().filter(a -> "nci".equals(a.getAttribute("Context"))).findFirst()
                    .ifPresent(a -> meta.put("nciCode", a.getAttribute("Name")));
            meta.put("sasFormatName", c.getAttribute("SASFormatName"));
            // StandardOID is matched by local name in any namespace, so a prefixed def:StandardOID
            // is found as well.
            Element std = standards.get(attribute(c, "StandardOID"));
            if (std != null) {
                // Name and Version are joined by a space, and strip removes the leftover space
                // when one of them is empty.
                meta.put("standard", (std.getAttribute("Name") + " " + std.getAttribute("Version")).strip());
            }
            // With several ExternalCodeLists, the last one's values win.
            for (Element x : children(c, ODM, "ExternalCodeList")) {
                meta.put("dictionary", x.getAttribute("Dictionary"));
                meta.put("dictionaryVersion", x.getAttribute("Version"));
            }
            // getAttribute returns an empty string for absent attributes, so this drops facts the
            // file does not state; for example, a CodeList without SASFormatName ends up with no
            // sasFormatName key.
            meta.values().removeIf(String::isBlank);
            codeLists.add(new CodeList(c.getAttribute("OID"), entries, meta));
        }
        return new Define(out, codeLists);
    }

    /** The label: the English (or first) {@code Description/TranslatedText}, else a Define 1.0 {@code def:Label}. */
    private static @Nullable String label(Element aDef) {
        return label(aDef, "Description");
    }

    /**
     * Of all TranslatedTexts under all aChild children, the first is taken and then replaced by
     * each one with xml:lang en, so the last English text wins. Example: fr then en gives en; fr
     * then de gives fr. Only when no TranslatedText exists does the Label attribute, in any
     * namespace, serve.
     */
    private static @Nullable String label(Element aDef, String aChild) {
        String text = null;
        for (Element d : children(aDef, ODM, aChild)) {
            for (Element t : children(d, ODM, "TranslatedText")) {
                if (text == null || "en".equals(t.getAttributeNS(XMLConstants.XML_NS_URI, "lang"))) {
                    text = t.getTextContent().strip();
                }
            }
        }
        if (text == null) {
            text = attribute(aDef, "Label");
        }
        // attribute never returns null, so text is non-null here; blank text is reported as null.
        return text.isBlank() ? null : text;
    }

    /** The value of the attribute of that local name in any namespace, empty when there is none. */
    private static String attribute(Element aElement, String aLocalName) {
        // Compares local names only, ignoring namespace; the first match in the attribute map
        // wins.
        for (int i = 0; i < aElement.getAttributes().getLength(); i++) {
            Node a = aElement.getAttributes().item(i);
            if (aLocalName.equals(a.getLocalName())) {
                return a.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Copies a node list into a list of Elements; the cast holds because tag-name lists contain
     * only elements.
     */
    private static List<Element> elements(NodeList aList) {
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < aList.getLength(); i++) {
            out.add((Element) aList.item(i));
        }
        return out;
    }

    /**
     * Looks only at direct children, not deeper descendants, and needs both namespace URI and
     * local name to match; text and comment nodes are skipped.
     */
    private static List<Element> children(Element aParent, String aNs, String aName) {
        List<Element> out = new ArrayList<>();
        for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && aNs.equals(e.getNamespaceURI()) && aName.equals(e.getLocalName())) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Returns aDefault for null, blank or non-integer text, so a bad attribute never aborts the
     * read; surrounding whitespace is trimmed first. Example: " 8 " gives 8, while "8.0" gives
     * aDefault.
     */
    private static int number(@Nullable String aText, int aDefault) {
        try {
            return aText == null || aText.isBlank() ? aDefault : Integer.parseInt(aText.trim());
        } catch (NumberFormatException ex) {
            return aDefault;
        }
    }

    /** The variables as columns of a table. */
    static List<DataTableColumnMeta> columns(Dataset aDataset) {
        List<DataTableColumnMeta> out = new ArrayList<>();
        for (Variable v : aDataset.variables()) {
            // Matching is case-sensitive on the exact DataType; any other value, such as text,
            // date or a missing type, becomes STRING.
            DataValueType t = switch (v.dataType() == null ? "" : v.dataType()) {
                case "integer" -> DataValueType.LONG;
                case "float", "double", "decimal" -> DataValueType.DOUBLE;
                default -> DataValueType.STRING;
            };
            // The CodeList OID becomes the display format, and index is the column's position in
            // the output, counting 0, 1, 2 in variable order.
            out.add(DataTableColumnMeta.builder().name(v.name()).label(v.label()).type(t).length(v.length())
                    .displayFormat(v.codeList()).index(out.size()).build());
        }
        return out;
    }

    /** Writes a Define-XML 2.1 document of the data sets, whose files are {@code <name>.<aExtension>}. */
    static void write(Path aFile, String aStudy, List<Dataset> aDatasets, String aExtension, String aTimestamp)
            throws IOException {
        // Group and item markup are built in separate buffers so that all ItemGroupDefs are
        // emitted before all ItemDefs; both are joined after the loop.
        StringBuilder groups = new StringBuilder();
        StringBuilder items = new StringBuilder();
        for (Dataset ds : aDatasets) {
            // The file name lowercases the data set name but OIDs keep its case: name AE with
            // extension xpt gives leaf ae.xpt and group OID IG.AE.
            String leaf = ds.name().toLowerCase() + "." + aExtension;
            groups.append("   <ItemGroupDef OID=\"IG.").append(esc(ds.name())).append("\" Name=\"").append(esc(ds.name()))
                    .append("\" SASDatasetName=\"").append(esc(ds.name()))
                    .append("\" Repeating=\"Yes\" IsReferenceData=\"No\" Purpose=\"Tabulation\" def:ArchiveLocationID=\"LF.")
                    .append(esc(ds.name())).append("\">\n").append(description(ds.label(), "    "));
            // OrderNumber restarts at 1 for each data set and follows the list order of its
            // variables.
            int order = 1;
            for (Variable v : ds.variables()) {
                // Item OIDs combine data set and variable names, so the same variable in two data
                // sets gets two distinct ItemDefs.
                String oid = "IT." + ds.name() + "." + v.name();
                groups.append("    <ItemRef ItemOID=\"").append(esc(oid)).append("\" OrderNumber=\"").append(order++)
                        .append("\" Mandatory=\"No\"/>\n");
                items.append("   <ItemDef OID=\"").append(esc(oid)).append("\" Name=\"").append(esc(v.name()))
                        .append("\" SASFieldName=\"").append(esc(v.name())).append("\" DataType=\"")
                        .append(v.dataType() == null ? "text" : v.dataType()).append('"')
                        .append(v.length() > 0 ? " Length=\"" + v.length() + "\"" : "").append(">\n")
                        .append(description(v.label(), "    ")).append("   </ItemDef>\n");
            }
            // The leaf ID repeats the ArchiveLocationID written on the group, which is how the two
            // refer to each other.
            groups.append("    <def:leaf ID=\"LF.").append(esc(ds.name())).append("\" xlink:href=\"").append(esc(leaf))
                    .append("\">\n     <def:title>").append(esc(leaf)).append("</def:title>\n    </def:leaf>\n")
                    .append("   </ItemGroupDef>\n");
        }
        // The study name fills the file OID, the study OID and all three GlobalVariables;
        // aTimestamp is written unchanged as CreationDateTime.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ODM xmlns=\"" + ODM
                + "\" xmlns:def=\"http://www.cdisc.org/ns/def/v2.1\" xmlns:xlink=\"" + XLINK
                + "\" ODMVersion=\"1.3.2\" FileType=\"Snapshot\" FileOID=\"DEFINE." + esc(aStudy)
                + "\" CreationDateTime=\"" + esc(aTimestamp) + "\" def:Context=\"Submission\">\n <Study OID=\"STUDY."
                + esc(aStudy) + "\">\n  <GlobalVariables>\n   <StudyName>" + esc(aStudy) + "</StudyName>\n"
                + "   <StudyDescription>" + esc(aStudy) + "</StudyDescription>\n   <ProtocolName>" + esc(aStudy)
                + "</ProtocolName>\n  </GlobalVariables>\n  <MetaDataVersion OID=\"MDV.1\" Name=\"" + esc(aStudy)
                + "\" def:DefineVersion=\"2.1.0\">\n" + groups + items + "  </MetaDataVersion>\n </Study>\n</ODM>\n";
        // Files.writeString with no options creates the file or truncates an existing one.
        Files.writeString(aFile, xml, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty string for a null or blank label, so no empty Description element is
     * written; a written text is always tagged as English.
     */
    private static String description(@Nullable String aLabel, String aIndent) {
        return aLabel == null || aLabel.isBlank() ? ""
                : aIndent + "<Description><TranslatedText xml:lang=\"en\">" + esc(aLabel)
                        + "</TranslatedText></Description>\n";
    }

    /**
     * Escapes four characters for use in text and double-quoted attributes; the ampersand is
     * replaced first so the entities added afterwards are not escaped a second time.
     */
    private static String esc(String aText) {
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
