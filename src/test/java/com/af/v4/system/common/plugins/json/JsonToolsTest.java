/*
 * Pins down JsonTools behaviour on small literal documents: merging and replacing objects,
 * order-keeping parsing, XML conversion both ways, reading files from a JUnit temporary folder,
 * placeholder filling, settlement packing by price type, empty-field validation, cross-type
 * difference finding and key utilities. Most checks use similar, which ignores key order, and
 * switch to toString only where order is under test.
 */
package com.af.v4.system.common.plugins.json;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JsonToolsTest {

    /**
     * Keys are out of alphabetical order at every level, so only an order-keeping parse reproduces
     * this string exactly.
     */
    private static final String DOCUMENT = "{\"b\":1,\"a\":{\"d\":true,\"c\":\"x\"},\"l\":[{\"z\":1,\"y\":2}]}";

    @TempDir
    Path folder;

    @Test
    void addJsonCopiesOrModifiesAndReplaceJsonOverwrites() {
        JSONObject obj = new JSONObject("{\"a\":1}");
        JSONObject add = new JSONObject("{\"b\":{\"c\":2},\"d\":[1],\"e\":3}");
        // With false the result is a new object holding only the listed keys; d is left out and
        // the absent none is ignored.
        JSONObject copy = JsonTools.addJSON(obj, add, false, new JSONArray().put("b").put("e").put("none"));
        assertTrue(new JSONObject("{\"a\":1,\"b\":{\"c\":2},\"e\":3}").similar(copy));
        assertEquals(Set.of("a"), obj.keySet());
        // The nested object is copied, not shared with add.
        assertNotSame(add.get("b"), copy.get("b"));
        // The two-argument form writes every key of add into obj itself and returns it.
        JSONObject modified = JsonTools.addJSON(obj, add);
        assertSame(obj, modified);
        assertTrue(new JSONObject("{\"a\":1,\"b\":{\"c\":2},\"d\":[1],\"e\":3}").similar(obj));
        assertThrows(NullPointerException.class, () -> JsonTools.addJSON(obj, null));
        assertTrue(new JSONObject("{\"a\":2,\"e\":3,\"f\":4}").similar(
                JsonTools.replaceJSON(new JSONObject("{\"a\":1,\"e\":3}"), new JSONObject("{\"a\":2,\"f\":4}"))));
    }

    @Test
    void orderedParseKeepsDocumentOrderAndPlainParseKeepsContent() {
        JSONObject ordered = JsonTools.convertToJson(DOCUMENT, true);
        // String equality proves the ordered parse kept key order at every level.
        assertEquals(DOCUMENT, ordered.toString());
        JSONObject plain = JsonTools.convertToJson(DOCUMENT);
        assertTrue(plain.similar(ordered));
        // An empty string parses to an empty object rather than failing.
        assertTrue(JsonTools.convertToJson("").isEmpty());
        // Keys come back in insertion order, not sorted.
        JSONObject built = JsonTools.getOrderedJson().put("z", 1).put("a", 2).put("m", 3);
        assertEquals(List.of("z", "a", "m"), List.copyOf(built.keySet()));
    }

    @Test
    void parseArraysAndObjects() {
        assertEquals(2, JsonTools.parseArray("[1,{\"a\":2}]").getJSONObject(1).getInt("a"));
        assertEquals(3, JsonTools.getArray("3").length());
        assertTrue(JsonTools.getArray().isEmpty());
        assertTrue(JsonTools.getJson().isEmpty());
    }

    @Test
    void jsonToXmlAndBack() {
        JSONObject json = new JSONObject("{\"name\":\"张三\",\"age\":3}");
        // With true and GBK the declaration names that encoding and the root element follows on
        // the next line.
        String xml = JsonTools.jsonConvertToXml(json, "person", true, "GBK");
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<person>"), xml);
        assertTrue(JsonTools.jsonConvertToXml(json, "person", false).startsWith("<person>"));
        // The one-argument form uses xml as root and indents children by two spaces.
        assertTrue(JsonTools.jsonConvertToXml(json).startsWith("<xml>\n  <name>张三</name>"));
        // The root element is dropped and element text comes back as strings, so 1 becomes "1".
        assertTrue(new JSONObject("{\"a\":\"1\"}").similar(JsonTools.xmlConvertToJson("<r><a>1</a></r>")));
        assertTrue(new JSONObject("{\"name\":\"张三\",\"age\":\"3\"}").similar(JsonTools.xmlConvertToJson(xml, "GBK")));
    }

    @Test
    void readJsonFilesPlainAndOrdered() throws Exception {
        Path object = Files.writeString(folder.resolve("o.json"), DOCUMENT);
        Path array = Files.writeString(folder.resolve("a.json"), "[" + DOCUMENT + "]");
        assertTrue(JsonTools.convertToJson(DOCUMENT).similar(JsonTools.readJsonFile(object.toString())));
        // Reading with true keeps key order, shown by exact string equality.
        assertEquals(DOCUMENT, JsonTools.readJsonFile(object.toString(), true).toString());
        assertEquals(1, JsonTools.readJsonArrayFile(array.toString()).length());
    }

    @Test
    void formatPlaceholdersInObjectsAndArrays() {
        JSONObject params = new JSONObject("{\"name\":\"x\",\"n\":5}");
        assertTrue(new JSONObject("{\"a\":\"x-5\"}").similar(JsonTools.formatJsonByParams(new JSONObject("{\"a\":\"{name}-{n}\"}"), params)));
        assertEquals("[\"x\"]", JsonTools.formatJsonArrayByParams(new JSONArray("[\"{name}\"]"), params).toString());
    }

    @Test
    void packSettleJsonForFixedMixedAndStairedPrices() {
        // A fixed price yields a one-element array whose unit price string becomes a BigDecimal.
        JSONArray fixed = JsonTools.packSettleJson(new JSONObject("{\"f_unitprice\":\"2.5\"}"), "fixed");
        assertEquals(new BigDecimal("2.5"), fixed.getJSONObject(0).get("f_unitprice"));
        // Each detailprice entry becomes a numbered f_hybridprice field, and its f_ratio the
        // matching rate field.
        JSONObject mixed = JsonTools.packSettleJson(new JSONObject(
                "{\"detailprice\":[{\"f_price\":2,\"f_ratio\":0.6},{\"f_price\":3,\"f_ratio\":0.4}]}"), "mixed").getJSONObject(0);
        assertEquals(new BigDecimal("2"), mixed.get("f_hybridprice1"));
        assertEquals(new BigDecimal("3"), mixed.get("f_hybridprice2"));
        assertEquals(new BigDecimal("0.6"), mixed.get("f_hybridprice1rate"));
        // Two staired details give three entries: one per detail plus a trailing entry carrying
        // sumamount.
        JSONArray staired = JsonTools.packJson(new JSONObject("{\"sumamount\":10,\"detailprice\":["
                + "{\"f_price\":2,\"f_amount\":100,\"surplus\":\" 5 \"},{\"f_price\":3,\"f_amount\":200,\"surplus\":null}]}"), "staired");
        assertEquals(3, staired.length());
        // A padded surplus string is trimmed into a BigDecimal, while a null surplus leaves the
        // key out.
        assertEquals(new BigDecimal("5"), staired.getJSONObject(0).get("surplus"));
        assertFalse(staired.getJSONObject(1).has("surplus"));
        assertEquals(10, staired.getJSONObject(2).get("sumamount"));
        assertTrue(JsonTools.packSettleJson(new JSONObject(), "other").isEmpty());
    }

    @Test
    void validateFieldNamesEmptyFields() throws Exception {
        JSONObject obj = new JSONObject("{\"a\":\"\",\"b\":1,\"c\":\"\"}");
        // The string form lists fields comma-separated; a and c are empty strings, b holds 1.
        Exception error = assertThrows(Exception.class, () -> JsonTools.validateField(obj, "a,b,c"));
        assertEquals("a c 字段值不能为空！！！", error.getMessage());
        // A JSONObject of field names also works, and 0 counts as filled.
        JsonTools.validateField(obj, new JSONObject("{\"b\":0}"));
        // A JSON null and a missing key both count as empty.
        error = assertThrows(Exception.class, () -> JsonTools.validateField(new JSONObject("{\"a\":null}"), "a,b"));
        assertEquals("a b 字段值不能为空！！！", error.getMessage());
    }

    @Test
    void findDiffComparesAcrossNumberTypes() {
        JSONObject now = new JSONObject().put("i", 1).put("s", "x").put("d", 2.5).put("j", 4).put("n", 7);
        JSONObject old = new JSONObject().put("i", 2).put("s", "x").put("d", "2.5").put("j", "4").put("n", 8);
        // 2.5 against "2.5" and 4 against "4" compare equal, so only i and n differ.
        JSONArray diff = JsonTools.findDiff(now, old);
        assertEquals(2, diff.length());
        // Diff entry order is not fixed, so the i entry is picked by its field name.
        JSONObject first = diff.getJSONObject(0).getString("field").equals("i") ? diff.getJSONObject(0) : diff.getJSONObject(1);
        assertTrue(new JSONObject("{\"field\":\"i\",\"newVal\":\"1\",\"oldVal\":\"2\"}").similar(first));
        // Here d, the text null against JSON null, counts as equal, while e, present only in the
        // new object, counts as a difference.
        JSONObject before = new JSONObject("{\"a\":null,\"b\":6,\"c\":\"x\",\"d\":\"null\"}");
        JSONObject after = new JSONObject("{\"a\":1,\"b\":\"5\",\"c\":3,\"d\":null,\"e\":2}");
        assertEquals("[a, b, c, e]", JsonTools.findDiff(after, before).toList().stream().map(o -> ((java.util.Map<?, ?>) o).get("field")).sorted().toList().toString());
    }

    @Test
    void utilities() {
        JSONObject obj = JsonTools.add(new JSONObject("{\"b\":1,\"a\":null}"), "c", 3);
        assertEquals(3, JsonTools.getKeys(obj).length());
        assertEquals(3, JsonTools.getJsonKeys(obj).length());
        assertTrue(JsonTools.isContains(obj, "a"));
        assertTrue(JsonTools.isNull(obj, "a"));
        assertFalse(JsonTools.isNull(obj));
        assertEquals(List.of("a", "b", "c"), List.copyOf(JsonTools.sortJSONObjectByDescendingKey(obj).keySet()));
        // remove drops from obj the keys of the first object, removeKey of an absent key changes
        // nothing, and toHashMap exposes what is left.
        assertEquals(Map.of("b", 1, "c", 3), JsonTools.toHashMap(JsonTools.removeKey(JsonTools.remove(new JSONObject("{\"a\":0}"), obj), "x")));
        // Each row's f is quoted and joined; a row without f gives an empty pair of quotes.
        assertEquals("'1','','3'", JsonTools.toString(new JSONArray("[{\"f\":1},{},{\"f\":3}]"), "f"));
        // Pages of size 2; the last page holds the one leftover item.
        JSONArray pages = JsonTools.page(new JSONArray("[1,2,3,4,5]"), 2);
        assertEquals("[[1,2],[3,4],[5]]", pages.toString());
    }
}
