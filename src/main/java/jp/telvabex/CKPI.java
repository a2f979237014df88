/*
 * Holds a registry of table layouts (DataTable) and their column specs (DataItem), built from CSV
 * text in CKPI_definition, and writes filled tables as XML, CSV and JSON. initialize must run
 * first. makeDataTables fills the kind-to-table map, makeDataItems attaches items to those tables
 * by kind, and registSelections restricts the values allowed for some items. Callers take a copy
 * through getDataTable, add Records to it and call writeToFile. Each output leaves out records
 * with no valid KEY_PersonID value; other type or value problems are only reported to standard
 * error.
 */
package jp.telvabex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.stream.JsonGenerator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CKPI {

    public static final boolean PERMIT_EMPTY_PERSON_ID = false;

    public static final String KEY_Year = "年度";
    /**
     * Same text as the literal that checkData requires, so a record with no valid value under this
     * key is left out of every output.
     */
    public static final String KEY_PersonID = "研究者番号";
    public static final String KEY_Note = "備考";

    /**
     * ファイル行
     */
    public static class Record extends HashMap<String, CharSequence> {

        /**
         * The table that created this record; the copy constructor keeps the same reference.
         */
        DataTable dataTable;

        Record(DataTable dt) {
            dataTable = dt;
        }

        /**
         * Shallow copy used by checkData, so it can strip known keys without altering the stored
         * record.
         */
        Record(Record other) {
            super(other);
            dataTable = other.dataTable;
        }

        /**
         * 原文と英訳のキーと値ペアを登録する
         *
         * @param key_ja 原文キー
         * @param key_en 英訳キー
         * @param value_ja 原文テキスト
         * @param value_en 英訳テキスト
         */
        public void putBL(String key_ja, String key_en, CharSequence value_ja, CharSequence value_en) {
            // Only a warning: with equal keys the second put replaces the first value, and put
            // also reports the key as already present.
            if (key_ja.equals(key_en)) {
                System.err.println("CKPI.Record: bilingual key is same name (" + key_ja + "=" + key_en + ")");
            }
            // When both texts are identical only one column keeps it: if textIsEnglish accepts the
            // text the Japanese side is blanked, otherwise the English side is. A null value
            // throws NullPointerException here.
            if (value_ja.toString().equals(value_en.toString())) {
                if (! TextUtility.textIsEnglish(value_en)) {
                    value_en = "";
                } else {
                    value_ja = "";
                }
            }
            this.put(key_ja, value_ja);
            this.put(key_en, value_en);
        }

        @Override
        public CharSequence put(String key, CharSequence value) {
            // An existing key is still overwritten after the warning.
            if (containsKey(key)) {
                System.err.println("CKPI.Record: " + key + " is already exists (" + value + ")");
            }
            return super.put(key, value);
        }
    }

    /**
     * ファイルテーブル
     */
    public static class DataTable {

        String kind;
        String filename;
        String itemName;
        String xsdSchema;
        /**
         * Column order in this list sets the order of elements, CSV cells and JSON members in
         * every output.
         */
        ArrayList<DataItem> l_items;

        /**
         * fields[0] is the kind and fields[1] the file base name. The item element name and schema
         * name derive from the base name, e.g. "X" gives elements named "X" and schema "X.xsd".
         */
        DataTable(String[] fields) {
            l_items = new ArrayList<>();
            kind = fields[0];
            filename = fields[1];
            itemName = filename;
            xsdSchema = filename + ".xsd";
        }

        /**
         * この DataTable の名前を返す
         */
        public String getName() {
            return kind;
        }

        /**
         * この DataTable のアイテム名を返す
         */
        public String getItemName() {
            return itemName;
        }

        /**
         * The copy gets its own empty record set but shares l_items by reference, so selections
         * added to items are seen by the registered table and every copy.
         */
        public DataTable duplicate() {
            DataTable dt = new DataTable(new String[]{kind, filename});
            dt.l_items = l_items;
            return dt;
        }

        /**
         * A HashSet of HashMaps: output order follows hashing rather than insertion, and two
         * records with identical entries count as one.
         */
        private Set<Record> s_records = Collections.synchronizedSet(new HashSet<>());

        public Record createRecord() {
            return new Record(this);
        }

        /**
         * Returns false when an equal record is already held.
         */
        public boolean add(Record vs) {
            return s_records.add(vs);
        }

        /**
         * The two CSV files differ only in charset (IOUtility default vs CS_MS932). Each create
         * call re-runs checkData, so a record's warnings print four times. An empty table produces
         * empty buffers for all four.
         */
        public void writeToFile(File dir) throws IOException {
            IOUtility.bufferToFile(new File(dir, filename + ".xml"), createXML());
            IOUtility.bufferToFile(new File(dir, filename + ".csv"), createCSV());
            IOUtility.bufferToFile(new File(dir, filename + ".CSV"), IOUtility.CS_MS932, createCSV());
            IOUtility.bufferToFile(new File(dir, filename + ".json"), createJSON());
        }

        /**
         * データをタイプチェック
         *
         * @return true=必須項目が存在すればtrue
         */
        private boolean checkData(Record record) {
            // Works on a copy because the known item names are removed from it further down.
            record = new Record(record);
            for (DataItem di : l_items) {
                CharSequence value = record.get(di.name);
                // Empty values skip type and selection checks; the warning is not printed for the
                // researcher-number item or for items that accept empty values.
                if (!TextUtility.textIsValid(value)) {
                    if (!"研究者番号".equals(di.name) && !di.acceptEmpty) {
                        System.err.println("CKPI.DataTable.checkData: " + this.kind + "." + di.name + " :  is EMPTY.");
                    }
                    continue;
                }
                switch (di.type) {
                    case STRING:
                        break;
                    case INTEGER:
                        if (!TextUtility.textIsInteger(value)) {
                            System.err.println("CKPI.DataTable.checkData: " + this.kind + "." + di.name + " : " + value + " is not INTEGER.");
                        }
                        break;
                    case REAL:
                        if (!TextUtility.textIsReal(value)) {
                            System.err.println("CKPI.DataTable.checkData: " + this.kind + "." + di.name + " : " + value + " is not REAL.");
                        }
                        break;
                    case DATE:
                        // DATE means exactly 8 characters that textIsInteger accepts, e.g.
                        // "12345678" passes and "1234567" does not.
                        if (!TextUtility.textIsInteger(value) || (value.length() != 8)) {
                            System.err.println("CKPI.DataTable.checkData: " + this.kind + "." + di.name + " : " + value + " is not DATE.");
                        }
                        break;
                }
                // Applies to any type and compares the exact string form.
                if (di.selectValues != null && !di.selectValues.contains(value.toString())) {
                    System.err.println("CKPI.DataTable.checkData: " + this.kind + "." + di.name + " : " + value + " is not in SelectValues.");
                }
            }
            // This is the only check that rejects the record; every other problem is logged and
            // the record is still written.
            if (!TextUtility.textIsValid(record.get("研究者番号"))) {
                return false;//研究者番号は常に必要
            }
            // After every declared name is removed, any key left is one no DataItem defines; such
            // keys are reported but never written.
            for (DataItem di : l_items) {
                record.remove(di.name);
            }
            for (String item : record.keySet()) {
                System.err.println("DataTable.checkData: Unknown item : " + item + "=" + record.get(item));
            }
            return true;
        }

        /**
         * Builds a DOM with one item element per accepted record under a root that carries
         * namespace, schema location and a UTC generation time. If every record is rejected, only
         * the root element is produced. Parser or transformer errors are printed, and whatever is
         * in the buffer is returned.
         */
        public CharSequence createXML() {
            StringBuilder sb = new StringBuilder();
            if (s_records.isEmpty()) {
                return sb;
            }
            try {
                Document document = null;
                // Factory and builder creation happens inside the XMLUtility lock; the unlock sits
                // in finally so an exception cannot leave it held.
                XMLUtility.xml_module_lock();
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    document = builder.newDocument();
                } finally {
                    XMLUtility.xml_module_unlock();
                }
                Element root;
                document.appendChild(root = document.createElement(CKPI.EN_ROOT));
                root.setAttribute("xmlns:od", CKPI.XMLNS_OD_URN);
                root.setAttribute("xmlns:xsi", CKPI.XMLNS_XSI_URI);
                root.setAttribute("xsi:noNamespaceSchemaLocation", xsdSchema);
                root.setAttribute("generated", ChronoUtility.dateTimeToISO8601(ChronoUtility.nowAsUTCDateTime(), true));
                for (Record vs : s_records) {
                    if (!checkData(vs)) {
                        continue;//研究者番号が無いので
                    }
                    Element item;
                    root.appendChild(item = document.createElement(this.itemName));
                    for (DataItem di : l_items) {
                        CharSequence value = vs.get(di.name);
                        // An empty value produces no element unless the item accepts empty values,
                        // in which case an empty element is written; JSON does the reverse.
                        if (!TextUtility.textIsValid(value) && !di.acceptEmpty) {
                            continue;
                        }
                        Element elem;
                        item.appendChild(elem = document.createElement(di.name));
                        if (!TextUtility.textIsValid(value)) {
                            value = "";
                        }
                        elem.appendChild(document.createTextNode(value.toString()));
                    }
                }
                Transformer tr = null;
                XMLUtility.xml_module_lock();
                try {
                    tr = TransformerFactory.newInstance().newTransformer();
                    tr.setOutputProperty(OutputKeys.INDENT, "yes");
                } finally {
                    XMLUtility.xml_module_unlock();
                }
                // Serialized through a SAX content handler that appends into sb, using the
                // indenting transformer created above.
                SAXResult sr = new SAXResult(new XMLUtility.ContentLexicalFormHandler(document, sb,0));
                DOMSource ds = new DOMSource(document);
                tr.transform(ds, sr);
            } catch (TransformerException | ParserConfigurationException ex) {
                System.err.println(ex);
            }
            return sb;
        }

        public CharSequence createCSV() {
            StringBuilder sb = new StringBuilder();
            if (s_records.isEmpty()) {
                return sb;
            }
            // Every cell is quoted; the header row comes from the item names, so a table whose
            // records are all rejected yields just the header.
            try (CSVPrinter writer = new CSVPrinter(sb, CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL))) {
                {//ヘッダ行
                    ArrayList<String> header = new ArrayList<>();
                    for (DataItem di : l_items) {
                        header.add(di.name);
                    }
                    writer.printRecord(header);
                }
                for (Record vs : s_records) {
                    if (!checkData(vs)) {
                        continue;//研究者番号が無いので
                    }
                    ArrayList<CharSequence> values = new ArrayList<>();
                    for (DataItem di : l_items) {
                        CharSequence value = vs.get(di.name);
                        // Empty values become blank cells so each row has one cell per declared
                        // item.
                        if (!TextUtility.textIsValid(value)) {
                            value = "";
                        }
                        values.add(value);
                    }
                    writer.printRecord(values);
                }
            } catch (IOException ex) {
                System.err.println(ex);
            }
            return sb;
        }

        /**
         * Emits an object with one array named after itemName, holding one object per accepted
         * record; an empty table returns empty text rather than an empty object.
         */
        public CharSequence createJSON() {
            StringWriter wr = new StringWriter();
            if (s_records.isEmpty()) {
                return wr.getBuffer();
            }
            try (JsonGenerator generator = Json.createGenerator(wr)) {
                generator.writeStartObject().writeStartArray(itemName);
                for (Record vs : s_records) {
                    if (!checkData(vs)) {
                        continue;//研究者番号が無いので
                    }
                    generator.writeStartObject();
                    for (DataItem di : l_items) {
                        CharSequence value = vs.get(di.name);
                        // An empty value is omitted when the item accepts empties, and written as
                        // JSON null when it does not.
                        if (!TextUtility.textIsValid(value) && di.acceptEmpty) {
                            continue;
                        }
                        if (!TextUtility.textIsValid(value)) {
                            generator.writeNull(di.name);
                        } else {
                            generator.write(di.name, value.toString());
                        }
                    }
                    generator.writeEnd();
                }
                // The first writeEnd closes the array and the second closes the root object.
                generator.writeEnd().writeEnd();
            } catch (JsonException ex) {
                System.err.println(ex);
            }
            return wr.getBuffer();
        }
    }

    static enum TYPE {

        STRING, INTEGER, REAL, DATE
    };

    /**
     * One column spec taken from a data_items_csv row: kind2 and kind3 select the owning table,
     * and name is both the record key and the element or member name.
     */
    public static class DataItem {

        String kind1;
        String kind2;
        String kind3;
        String itemClass;
        String name;
        TYPE type;
        int length;
        String notice;
        boolean acceptEmpty;

        /**
         * Reads nine positional fields: kind1, kind2, kind3, item class, name, type name, length,
         * notice and empty flag, which matches makeDataItems' minimum of 9. Unrecognized values
         * are only logged, so an unknown type stays STRING and an unknown flag leaves acceptEmpty
         * false.
         */
        DataItem(String[] fields) {
            int n = 0;
            kind1 = fields[n++];
            kind2 = fields[n++];
            kind3 = fields[n++];
            itemClass = fields[n++];
            switch (itemClass) {
                case "集計項目":
                case "付加項目":
                    break;
                default:
                    System.err.println("CKPI: Unknown:" + itemClass);
                    break;
            }
            name = fields[n++];
            type = TYPE.STRING;
            String typename = fields[n++];
            switch (typename) {
                case "int":
                    type = TYPE.INTEGER;
                    break;
                case "char":
                    type = TYPE.STRING;
                    break;
                case "varchar":
                    type = TYPE.STRING;
                    break;
                case "float":
                    type = TYPE.REAL;
                    break;
                case "date":
                    type = TYPE.DATE;
                    break;
                default:
                    System.err.println("CKPI: Unknown:" + type);
                    break;
            }
            length = TextUtility.textToInteger(fields[n++]);
            notice = fields[n++];
            String acceptEmptyValue = fields[n++];
            switch (acceptEmptyValue) {
                case "空欄不可":
                    acceptEmpty = false;
                    break;
                case "空欄可":
                    acceptEmpty = true;
                    break;
                default:
                    System.err.println("CKPI: Unknown:" + acceptEmptyValue);
                    break;
            }
        }

        /**
         * Null means any value is allowed; addSelection creates it on first use, and values
         * accumulate across calls.
         */
        HashSet<String> selectValues;

        void addSelection(String... values) {
            if (selectValues == null) {
                selectValues = new HashSet<>();
            }
            for (String v : values) {
                selectValues.add(v);
            }
        }

    }

    /**
     * The registered tables, in parse order; getDataTables returns this live list itself.
     */
    private static ArrayList<DataTable> l_dataTables = new ArrayList<DataTable>();

    public static List<DataTable> getDataTables() {
        return l_dataTables;
    }

    /**
     * Maps kind to the registered table; a repeated kind replaces the earlier map entry, while the
     * list keeps both.
     */
    private static HashMap<String, DataTable> m_kind_dataTable = new HashMap<String, DataTable>();

    /**
     * Returns a copy so each caller's records stay apart from the registered table, or null for an
     * unknown kind.
     */
    public static DataTable getDataTable(String tablename) {
        DataTable dt = m_kind_dataTable.get(tablename);
        if (dt == null) {
            return null;
        }
        return dt.duplicate();
    }
    /**
     * Every parsed item, including items whose table could not be found.
     */
    static ArrayList<DataItem> l_dataItems = new ArrayList<DataItem>();

    private static final String XMLNS_OD_URN = "urn:schemas-microsoft-com:officedata";
    private static final String XMLNS_XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String EN_ROOT = "dataroot";

    /**
     * The definition lines are joined with newlines and parsed as one CSV text; rows with fewer
     * than two fields are skipped. Each call appends, and nothing clears the list or map.
     */
    private static void makeDataTables() {
        StringBuilder sb = new StringBuilder();
        for (String s : CKPI_definition.data_tables_csv) {
            sb.append(s).append("\n");
        }
        try {
            for (CSVRecord record : CSVFormat.DEFAULT.parse(new StringReader(sb.toString()))) {
                int nfields = record.size();
                if (nfields < 2) {
                    System.err.println("CKPI.makeDataTables: Insufficient fields : " + record);
                    continue;
                }
                String[] fields = new String[nfields];
                for (int i = 0; i < nfields; ++i) {
                    fields[i] = record.get(i);
                }
                DataTable dt = new DataTable(fields);
                l_dataTables.add(dt);
                m_kind_dataTable.put(dt.kind, dt);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
        System.err.println("CKPI.makeDataTables: " + l_dataTables.size() + " tables created.");
    }

    public static void makeDataItems() {
        StringBuilder sb = new StringBuilder();
        for (String s : CKPI_definition.data_items_csv) {
            sb.append(s).append("\n");
        }
        try {
            for (CSVRecord record : CSVFormat.DEFAULT.parse(new StringReader(sb.toString()))) {
                int nfields = record.size();
                if (record.size() < 9) {
                    System.err.println("CKPI.makeDataItems: Insufficient fields : " + record);
                    continue;
                }
                String[] fields = new String[nfields];
                for (int i = 0; i < nfields; ++i) {
                    fields[i] = record.get(i);
                }
                DataItem di = new DataItem(fields);
                l_dataItems.add(di);
                // Lookup tries kind3 alone, then kind2 joined to kind3 with a full-width colon,
                // e.g. kind2 "A" and kind3 "B" try "B" and then "A：B"; this needs makeDataTables
                // to have run.
                DataTable dt = m_kind_dataTable.get(di.kind3);
                if (dt == null) {
                    dt = m_kind_dataTable.get(di.kind2 + "：" + di.kind3);
                }
                if (dt == null) {
                    System.err.println("CKPI.makeDataItems: DataTable is not found : " + di.kind2 + " " + di.kind3);
                    continue;
                }
                dt.l_items.add(di);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }
        System.err.println("CKPI.makeDataItems: " + l_dataItems.size() + " items created.");
    }

    /**
     * Uses the same two-step table lookup as makeDataItems, then the first item in that table with
     * a matching name; a missing table or item is logged and nothing is registered.
     */
    static void registSelection(String kind1, String kind2, String kind3, String itemName, boolean selection, String... values) {
        DataTable dt = m_kind_dataTable.get(kind3);
        if (dt == null) {
            dt = m_kind_dataTable.get(kind2 + "：" + kind3);
        }
        if (dt != null) {
            DataItem item = null;
            for (DataItem it : dt.l_items) {
                if (it.name.equals(itemName)) {
                    item = it;
                    break;
                }
            }
            if (item == null) {
                System.err.println("CKPI.registSelection: DataItem is not found : " + kind2 + " " + kind3 + "." + itemName);
                return;
            }
            item.addSelection(values);
        } else {
            System.err.println("CKPI.registSelection: DataTable is not found : " + kind2 + " " + kind3);
        }
    }

    /**
     * Order matters: items need their tables in the map, and selections need the items attached to
     * those tables.
     */
    public static void initialize() {
        makeDataTables();
        makeDataItems();
        CKPI_definition.registSelections();
    }

}
