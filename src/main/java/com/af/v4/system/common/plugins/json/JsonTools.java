/*
 * Static helpers over org.json objects that merge them, parse strings and files, convert to and
 * from XML through Jackson, fill placeholders via CommonTools, build price-settlement arrays,
 * check required fields and diff values. Order-keeping parsing runs through OrderedTokener, which
 * builds every object with getOrderedJson, a reflective swap of JSONObject's internal map for a
 * LinkedHashMap; sortJSONObjectByDescendingKey relies on the same swap. XML output wraps the input
 * under one root key, re-reads its text as a Jackson tree and pretty-prints it with XmlMapper.
 * findDiff lists a key only when isValueEquals returns true, which happens when the two values
 * count as different.
 */
package com.af.v4.system.common.plugins.json;

import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.xml.XmlMapper;
import tools.jackson.dataformat.xml.XmlWriteFeature;

public class JsonTools {

    /**
     * 拼接JSON
     * @param obj 被加入的JSONObject
     * @param addObj 加入obj的JSONObject
     * @param modifyObj 是否可修改obj
     * @param fields 加入obj的addObj中包含的字段
     * @return 拼接后的JSONObject
     */
    public static JSONObject addJSON(JSONObject obj,JSONObject addObj,Boolean modifyObj,JSONArray fields){
        // A null addObj is rejected before anything is written.
        if(addObj==null){
            throw new NullPointerException("追加的JSONObject不存在！");
        }
        Set<String> fieldSet;
        // With no field list every key of addObj is copied, otherwise only the listed names in
        // their toString form, so fields [1,"a"] selects keys "1" and "a".
        if(fields==null||fields.isEmpty()){
            fieldSet = addObj.keySet();
        }else {
            fieldSet = fields.toList().stream().map(Object::toString).collect(Collectors.toSet());
        }
        // True writes into obj and returns it; false copies obj through toMap first, so the
        // caller's object stays unchanged.
        JSONObject targetObj = modifyObj? obj:new JSONObject(obj.toMap());
        for(String key:fieldSet){
            Object item = addObj.opt(key);
            // A name absent from addObj gives null and is skipped, while an explicit
            // JSONObject.NULL falls to default and is copied; nested objects and arrays are
            // rebuilt from toMap/toList so later edits to the result do not reach addObj.
            switch (item) {
                case null -> {
                }
                case JSONObject json -> {
                    JSONObject cloneItem = new JSONObject(json.toMap());
                    targetObj.put(key,cloneItem);
                }
                case JSONArray array -> {
                    JSONArray cloneItem = new JSONArray(array.toList());
                    targetObj.put(key,cloneItem);
                }
                default -> targetObj.put(key,item);
            }
        }
        return targetObj;
    }

    /**
     * Copies every key of addObj.
     */
    public static JSONObject addJSON(JSONObject obj,JSONObject addObj,Boolean modifyObj){
        return addJSON(obj,addObj,modifyObj,null);
    }
    /**
     * Writes only the listed fields, directly into obj.
     */
    public static JSONObject addJSON(JSONObject obj,JSONObject addObj,JSONArray fields){
        return addJSON(obj,addObj,true,fields);
    }
    /**
     * Merges every key of addObj into obj in place, overwriting keys it already has.
     */
    public static JSONObject addJSON(JSONObject obj,JSONObject addObj){
        return addJSON(obj,addObj,true);
    }


    public static JSONObject convertToJson(String str) {
        return convertToJson(str, false);
    }

    public static JSONObject convertToJson(String str, Boolean isOrdered) {
        // A null or empty string gives a fresh empty object instead of a parse error.
        if(str==null||str.isEmpty()){
            return new JSONObject();
        }
        // The ordered path casts the first parsed value, so text whose top level is an array fails
        // with ClassCastException.
        if (isOrdered) {
            return (JSONObject) new OrderedTokener(str).nextValue();
        } else {
            return new JSONObject(str);
        }
    }

    public static JSONObject convertToJson(JSONObject json){ return json; }

    /**
     * 获取有序JSONObject：内部 map 换为 LinkedHashMap，键按放入顺序保存
     *
     * @return 有序JSONObject
     */
    public static JSONObject getOrderedJson() {
        JSONObject json = new JSONObject();
        try {
            // Replacing the private map field makes put order the iteration and toString order; if
            // the field cannot be found the error surfaces as IllegalStateException.
            Field map = JSONObject.class.getDeclaredField("map");
            map.setAccessible(true);
            map.set(json, new LinkedHashMap<String, Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建有序JSONObject", e);
        }
        return json;
    }

    public static String jsonConvertToXml(JSONObject json,String rootName,boolean writeXmlDeclaration,String charset) {
        try {
            JsonMapper jsonMapper = JsonMapper.builder().build();
            // The declaration is switched off because it is prepended by hand with the chosen
            // charset, and unwrapping the root node turns the single wrapper key into the root
            // element.
            XmlMapper xmlMapper = XmlMapper.builder()
                    .disable(XmlWriteFeature.WRITE_XML_DECLARATION)
                    .enable(XmlWriteFeature.UNWRAP_ROOT_OBJECT_NODE)
                    .build();
            // {"a":1} with rootName "req" becomes {"req":{"a":1}} and is written as a
            // pretty-printed <req> element holding <a>1</a>.
            JSONObject toXmlJson = new JSONObject();
            toXmlJson.put(rootName,json);
            // Going through JSON text bridges the org.json object into a Jackson tree.
            JsonNode jsonNode = jsonMapper.readTree(toXmlJson.toString());
            String xmlBody = xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
            if (!writeXmlDeclaration) return xmlBody;
            // The charset only labels the declaration; the returned String itself is not encoded.
            return "<?xml version=\"1.0\" encoding=\""+charset+"\"?>\n" + xmlBody;
        } catch (Exception e) {
            throw new RuntimeException("JSON 转换为 XML 过程中发生错误",e);
        }
    }

    public static String jsonConvertToXml(JSONObject json,String rootName,boolean writeXmlDeclaration) {
        return jsonConvertToXml(json,rootName, writeXmlDeclaration, "UTF-8");
    }

    public static String jsonConvertToXml(JSONObject json) {
        try {
            JsonMapper jsonMapper = JsonMapper.builder().build();
            XmlMapper xmlMapper = XmlMapper.builder()
                    .disable(XmlWriteFeature.WRITE_XML_DECLARATION)
                    .enable(XmlWriteFeature.UNWRAP_ROOT_OBJECT_NODE)
                    .build();
            JSONObject toXmlJson = new JSONObject();
            // Same steps with the fixed root name xml and never a declaration.
            toXmlJson.put("xml",json);
            JsonNode jsonNode = jsonMapper.readTree(toXmlJson.toString());
            return xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (Exception e) {
            throw new RuntimeException("JSON 转换为 XML 过程中发生错误",e);
        }
    }

    public static JSONObject xmlConvertToJson(String xmlStr,String charset) {
        try {
            XmlMapper xmlMapper = XmlMapper.builder().build();
            JsonMapper jsonMapper = JsonMapper.builder().build();
            // The charset encodes the Java string into the bytes Jackson parses; an unknown
            // charset name throws UnsupportedEncodingException, an IOException, so it is wrapped
            // like a parse error.
            JsonNode xmlNode = xmlMapper.readTree(xmlStr.getBytes(charset));
            return new JSONObject(jsonMapper.writeValueAsString(xmlNode));
        } catch (IOException e) {
            throw new RuntimeException("XML 转换为 JSON 过程中发生错误", e);
        }
    }

    public static JSONObject xmlConvertToJson(String xmlStr) {
        // The platform default charset is used for the encoding step.
        String defaultCharset = Charset.defaultCharset().name();
        return xmlConvertToJson(xmlStr, defaultCharset);
    }

    public static JSONArray parseArray(String str){ return new JSONArray(str); }
    public static JSONArray parseArray(JSONArray json) { return json; }
    public static JSONArray getArray(){
        return new JSONArray();
    }

    public static JSONArray getArray(Object val){
        // The value's string form must be an int, e.g. "3" gives an array of three JSONObject.NULL
        // entries; a non-number throws NumberFormatException.
        int len = Integer.parseInt(val.toString());
        return new JSONArray(new String[len]);
    }

    public static JSONObject getJson(){ return new JSONObject();}

    public static JSONObject replaceJSON(JSONObject oldObj,JSONObject newObj){
        // Writes into oldObj itself; keys present only in oldObj are kept, keys in both take
        // newObj's value.
        for(String key:newObj.keySet()){
            oldObj.put(key,newObj.get(key));
        }
        return oldObj;
    }

    public static JSONObject readJsonFile(String path){
        return new JSONObject(IOTools.readText(path));
    }

    public static JSONObject readJsonFile(String path,Boolean isOrdered){
        // The ordered path goes through convertToJson, so an empty file gives an empty object,
        // while the unordered path hands empty text to the JSONObject parser, which throws.
        if(isOrdered){
            return convertToJson(IOTools.readText(path), true);
        }
        return new JSONObject(IOTools.readText(path));
    }

    public static JSONArray readJsonArrayFile(String path){
        return new JSONArray(IOTools.readText(path));
    }

    /**
     * 利用 params 参数，对json报文中的变量用 params 参数对应值进行替换
     *
     * @param object 原json报文
     * @param params 用于替换的值
     * @return JSONObject 修改后的json报文
     */
    public static JSONObject formatJsonByParams(JSONObject object, JSONObject params){
        // The object is written to text, placeholders are substituted, and the text is parsed
        // again, so the result must still be valid JSON; an empty object is returned as the same
        // instance.
        if(!object.isEmpty()){
            return new JSONObject(CommonTools.formatStrByParams(object.toString(), params));
        }
        return object;
    }

    /**
     * 利用 params 参数，对json数组中的变量用 params 参数对应值进行替换
     *
     * @param array  原json数组
     * @param params 用于替换的值
     * @return JSONArray 修改后的json数组
     */
    public static JSONArray formatJsonArrayByParams(JSONArray array, JSONObject params){
        // Same round trip for arrays; an empty array is returned as the same instance.
        if(!array.isEmpty()){
            return new JSONArray(CommonTools.formatStrByParams(array.toString(), params));
        }
        return array;
    }
    public static JSONArray getKeys(JSONObject object){
        return new JSONArray(object.keySet());
    }

    /**
     * 封装结算json
     * @param json 原始json
     * @param priceType 单价类型
     * @return 结算json
     */
    public static JSONArray packSettleJson(JSONObject json,String priceType){
        // Numbers and numeric strings both pass through String.valueOf into BigDecimal for exact
        // decimals; non-numeric text throws NumberFormatException, and an unrecognised priceType
        // gives an empty array.
        JSONArray result = new JSONArray();
        if("fixed".equals(priceType)){
            JSONObject value = new JSONObject();
            value.put("f_unitprice",new BigDecimal(String.valueOf(json.get("f_unitprice"))));
            result.put(value);
        }else if("mixed".equals(priceType)){
            // Needs at least two detailprice entries and reads only the first two, e.g.
            // [{f_price:2.5,f_ratio:60},{f_price:3}] gives one object with hybridprice1 2.5,
            // hybridprice2 3 and hybridprice1rate 60.
            JSONArray array = json.getJSONArray("detailprice");
            JSONObject obj = new JSONObject();
            obj.put("f_hybridprice1",new BigDecimal(String.valueOf(array.getJSONObject(0).get("f_price"))));
            obj.put("f_hybridprice2",new BigDecimal(String.valueOf(array.getJSONObject(1).get("f_price"))));
            obj.put("f_hybridprice1rate",new BigDecimal(String.valueOf(array.getJSONObject(0).get("f_ratio"))));
            result.put(obj);
        }else if("staired".equals(priceType)){
            JSONArray array = json.getJSONArray("detailprice");
            // Emits one object per tier in array order, then a final object holding sumamount, so
            // two tiers yield three elements.
            for (Object object : array) {
                JSONObject stairObj = (JSONObject) object;
                JSONObject obj = new JSONObject();
                obj.put("price", new BigDecimal(String.valueOf(stairObj.get("f_price"))));
                obj.put("amount", new BigDecimal(String.valueOf(stairObj.get("f_amount"))));
                // surplus is added only when present, non-null and non-blank after trimming, so "
                // " leaves it out.
                String surplusStr = stairObj.has("surplus") && !stairObj.isNull("surplus") ?
                        String.valueOf(stairObj.get("surplus")).trim() : "";
                if (!surplusStr.isEmpty()) obj.put("surplus", new BigDecimal(surplusStr));
                result.put(obj);
            }
            JSONObject obj = new JSONObject();
            // sumamount is copied as stored, not converted, and a missing key makes get throw
            // JSONException.
            obj.put("sumamount",json.get("sumamount"));
            result.put(obj);
        }
        return result;
    }

    public static boolean isContains(JSONObject obj,String key){
        return obj.has(key);
    }

    public static JSONArray getJsonKeys(JSONObject obj){
        return new JSONArray(obj.keySet());
    }
    /**
     * True both for a missing key and for a JSONObject.NULL value.
     */
    public static boolean isNull(JSONObject obj,String key){
        return obj.isNull(key);
    }
    /**
     * Tests for an empty object, not for a null reference.
     */
    public static boolean isNull(JSONObject obj){
        return obj.isEmpty();
    }


    /**
     * @param obj json对象
     * @param fields 必须传递的字段,值不能为空
     * @throws Exception 存在值为空的字段时抛出
     */
    public static void validateField(JSONObject obj,Object fields) throws Exception {
        String errors = null;
        // fields is either a JSONObject whose keys are used, or a comma-separated String such as
        // "a,b" whose parts are not trimmed, so "a, b" looks up " b"; any other type throws
        // ClassCastException.
        for(Object s:(fields instanceof JSONObject?new JSONObject(fields.toString()).keySet().toArray():((String)fields).split(","))){
            // A field fails when its value is "", missing or JSONObject.NULL.
            if("".equals(obj.opt((String)s))||obj.isNull((String)s)){
                // Names build up with trailing spaces: a and b both failing give "a b " ahead of
                // the message.
                errors = (errors==null?s:errors+s)+" ";
            }
        }
        if(errors!=null){
            throw new Exception(errors+"字段值不能为空！！！");
        }
    }

    public static JSONObject remove(JSONObject colsToBeRemoved,JSONObject jo){
        // Only the keys of colsToBeRemoved matter, not their values; jo is modified and returned.
        for(String s:colsToBeRemoved.keySet()){
            jo.remove(s);
        }
        return jo;
    }

    public static JSONObject add(JSONObject obj,String addLabel,Object addValue){
        obj.put(addLabel,addValue);
        return obj;
    }

    public static JSONObject removeKey(JSONObject obj,String key){
        obj.remove(key);
        return obj;
    }

    public static Map<String,Object> toHashMap(JSONObject object){
        return object.toMap();
    }

    public static JSONArray findDiff(JSONObject jo1, JSONObject jo2){
        JSONArray jsonArray = new JSONArray();
        // Keys found only in jo2 are never reported.
        for(String s:jo1.keySet()){
            if(isValueEquals(jo1,jo2,s)){
                JSONObject jo = new JSONObject();
                jo.put("field",s);
                // A JSONObject.NULL value is recorded as the text null; when jo2 lacks the key,
                // oldVal is null and org.json's put drops it from the entry.
                jo.put("newVal",jo1.get(s)==null?null:jo1.get(s).toString());
                jo.put("oldVal",jo2.opt(s)==null?null:jo2.opt(s).toString());
                jsonArray.put(jo);
            }
        }
        return jsonArray;
    }

    public static boolean isValueEquals(JSONObject jo1, JSONObject jo2, String s){
        // isNull covers a missing key and JSONObject.NULL; one null side still counts as equal
        // when the other holds the string "null", and two null sides are equal.
        if(jo1.isNull(s)&&!jo2.isNull(s)){
            return !"null".equals(jo2.get(s));
        }else if(!jo1.isNull(s)&&jo2.isNull(s)){
            return !"null".equals(jo1.get(s));
        }else if(jo1.isNull(s)&&jo2.isNull(s)){
            return false;
        }
        // Integer against BigDecimal or a numeric string compares by value, so 5 and 5.00 are
        // equal; text that cannot be parsed counts as different.
        if(jo1.get(s) instanceof Integer){
            if(jo2.get(s) instanceof BigDecimal){
                return new BigDecimal((Integer)jo1.get(s)).compareTo((BigDecimal) jo2.get(s))!=0;
            }else{
                try {
                    return new BigDecimal((Integer)jo1.get(s)).compareTo(new BigDecimal(jo2.get(s).toString()))!=0;
                }catch (Exception e){
                    return true;
                }
            }
        }else if(jo1.get(s) instanceof String){
            if(jo2.get(s) instanceof String){
                return !jo1.get(s).equals(jo2.get(s));
            }else{
                try {
                    return BigDecimal.valueOf(Double.parseDouble(jo1.get(s).toString())).compareTo(new BigDecimal(jo2.get(s).toString())) != 0;
                }catch (Exception e){
                    return true;
                }
            }
        }else if(jo1.get(s) instanceof Double){
            if(jo2.get(s) instanceof Integer){
                return BigDecimal.valueOf((Double)jo1.get(s)).compareTo(new BigDecimal((Integer)jo2.get(s)))!=0;
            }else{
                try {
                    return BigDecimal.valueOf((Double) jo1.get(s)).compareTo(BigDecimal.valueOf(Double.parseDouble(jo2.get(s).toString()))) != 0;
                }catch (Exception e){
                    return true;
                }
            }
        }else{
            // All other types use equals, so BigDecimal 1.0 and 1.00 differ by scale and a Long
            // never equals an Integer.
            return !jo2.get(s).equals(jo1.get(s));
        }
    }

    /**
     * @deprecated 请使用 packSettleJson
     * @see #packSettleJson(JSONObject, String)
     * */
    @Deprecated
    public static JSONArray packJson(JSONObject json,String priceType){
        return packSettleJson(json, priceType);
    }

    /**
     * 将JSONArray中的某个字段的值转换为字符串，并用单引号和逗号分隔
     * @param array JSONArray对象，其中包含需要转换的字段
     * @param field 需要转换的字段名
     * @return 转换后的字符串
     */
    public static String toString(JSONArray array,String field) {
        StringBuilder result = new StringBuilder();
        for (Object object : array) {
            JSONObject obj = (JSONObject) object;
            String value = obj.optString(field);
            // A separator goes in once anything has been written, e.g. [{id:1},{id:2}] with "id"
            // gives '1','2'; a missing field gives '' and values are not escaped.
            if (!"".contentEquals(result)) result.append(",");
            result.append("'").append(value).append("'");
        }
        return result.toString();
    }

    /**
     * 将JSONArray中的元素按照pageSize分页
     * @param array JSONArray对象，其中包含需要分页的元素
     * @param pageSize 每页元素的数量
     * @return 分页后的JSONArray对象
     */
    public static JSONArray page(JSONArray array,Integer pageSize){
        JSONArray result = new JSONArray();
        int size = array.length();
        // pageSize needs to be positive; 7 items with pageSize 3 give ceil(7/3) = 3 pages covering
        // 0-2, 3-5 and 6, and an empty array gives no pages.
        int pageCount = (int) Math.ceil((double) size / pageSize);
        for (int i = 0; i < pageCount; i++) {
            JSONArray page = new JSONArray();
            int end = Math.min((i + 1) * pageSize, size);
            for (int j = i * pageSize; j < end; j++) page.put(array.get(j));
            result.put(page);
        }
        return result;
    }


    /**
     * 根据JSONObject的键按字典序升序排序，并返回排序后的JSONObject
     * @param json 待排序的JSONObject
     * @return 排序后的JSONObject
     */
    public static JSONObject sortJSONObjectByDescendingKey(JSONObject json) {
        // Sorts keys ascending by String.compareTo, so B, a, b come out as B, a, b with the
        // uppercase first; keys are unique, so the merge function is never used.
        Map<String, Object> sortedMap = json.keySet().stream()
                .sorted(String::compareTo)
                .collect(Collectors.toMap(key -> key, json::get, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        // An ordered target keeps the sorted order through later toString calls.
        JSONObject sorted = getOrderedJson();
        sortedMap.forEach(sorted::put);
        return sorted;
    }

    /**
     * 按文档顺序解析的 JSONTokener，其中的对象（含嵌套对象）均为有序JSONObject
     */
    private static final class OrderedTokener extends JSONTokener {

        OrderedTokener(String source) {
            super(source);
        }

        /**
         * Non-object values go to JSONTokener; arrays still come back through this override for
         * each element, so objects nested in arrays are ordered too.
         */
        @Override
        public Object nextValue() {
            // The character read is pushed back with back() so the parent parser sees the value
            // from its start.
            if (nextClean() != '{') {
                back();
                return super.nextValue();
            }
            JSONObject json = getOrderedJson();
            // An empty object exits at once; otherwise the first key character is pushed back
            // before the key is read.
            char c = nextClean();
            while (c != '}') {
                back();
                String key = nextValue().toString();
                if (nextClean() != ':') {
                    throw syntaxError("Expected a ':' after a key");
                }
                // A repeated key keeps the last value, since put overwrites.
                json.put(key, nextValue());
                c = nextClean();
                if (c == ',') {
                    c = nextClean();
                } else if (c != '}') {
                    throw syntaxError("Expected a ',' or '}'");
                }
            }
            return json;
        }
    }

}
