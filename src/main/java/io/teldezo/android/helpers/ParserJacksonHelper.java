/*
 * Converts JSON from strings, tree nodes, socket event arguments and streams into typed objects
 * through one shared, statically configured Jackson ObjectMapper. The static block runs once at
 * class load, before any method can use the mapper. The string and node overloads of parse return
 * null when the class is null or Jackson throws, so callers must null-check the result.
 * parseSocketResponse turns its first argument into text and hands it to the string parse. The
 * node list method runs each element through the node parse.
 */
package io.teldezo.android.helpers;

import android.util.Log;

import com.android.volley.VolleyLog;

import io.teldezo.android.utils.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.json.JSONObject;

public class ParserJacksonHelper {

    private static final String TAG = "ParserJacksonHelper";

    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // JSON fields with no matching property are skipped instead of raising
        // JsonMappingException, so extra fields sent by the server do not make parse return null.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // disable auto-detection of getters, fields and setters; only explicitly annotated properties are used
        mapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
        mapper.configure(SerializationConfig.Feature.AUTO_DETECT_FIELDS, false);
        mapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);

        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_FIELDS, false);
        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }

    /**
     * Returns null when either argument is null or the text cannot be read or mapped, and logs a
     * warning for parse, mapping and general IO failures.
     */
    public static <TBusinessObject> TBusinessObject parse(Class<TBusinessObject> businessObjectClass, String stringSource) {
        TBusinessObject businessObject = null;

        if ((businessObjectClass != null) && (stringSource != null)) {
            try {
                businessObject = mapper.readValue(stringSource,
                        businessObjectClass);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        return businessObject;
    }

    /**
     * Only args[0] is read, and it is expected to be an org.json JSONObject; any other case yields
     * null.
     */
    public static <TBusinessObject> Object parseSocketResponse(Class<TBusinessObject> businessObjectClass, Object... args){
        TBusinessObject businessObject = null;
        JSONObject obj = null;
        String jsonResponseString = null;
        // This brace-less if guards the whole try, so empty args or a null first argument skip
        // parsing and return null.
        if(args.length > 0 && args[0] != null)
        try{
            // A first argument of another type throws ClassCastException here, which the catch
            // below turns into a debug log and a null result.
            obj = (JSONObject)args[0];
            if(obj != null) {
                jsonResponseString = obj.toString();
                if (!StringUtils.isEmpty(jsonResponseString)) {
                    businessObject=  parse(businessObjectClass, jsonResponseString);
                }
            }
        } catch (Exception e) {
            // jsonResponseString is still null when the cast or toString failed, so the
            // placeholder "empty" is logged instead.
            VolleyLog.d("IOException mapping the json string %s", jsonResponseString == null ? "empty" : jsonResponseString);
        }

        return businessObject;

    }
    /**
     * Unlike the string overload, only the class is null-checked; the node is handed to readValue
     * as is.
     */
    public static <TBusinessObject> TBusinessObject parse(
            Class<TBusinessObject> businessObjectClass, JsonNode jsonNode) {
        TBusinessObject businessObject = null;

        if (businessObjectClass != null) {
            try {
                businessObject = mapper.readValue(jsonNode,
                        businessObjectClass);
            } catch (JsonParseException e) {
                Log.w(TAG, e);
            } catch (JsonMappingException e) {
                Log.w(TAG, e);
            } catch (EOFException e) {
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return businessObject;
    }

    /**
     * Returns null rather than an empty list when the class or node is null or the node has no
     * elements. Otherwise the list has one entry per element in index order. An element that fails
     * to map becomes a null entry, so positions still line up with the source array.
     */
    public static <TBusinessObject> List<TBusinessObject> parseListNode(
            Class<TBusinessObject> businessObjectClass, JsonNode jsonNode) {
        List<TBusinessObject> businessObjectList = null;

        if ((businessObjectClass != null) && (jsonNode != null) && (jsonNode.size() > 0)) {
            businessObjectList = new ArrayList<TBusinessObject>();
            for (int i = 0; i < jsonNode.size(); i++) {
                JsonNode localNode = jsonNode.get(i);
                businessObjectList.add(parse(businessObjectClass, localNode));
            }
        }

        return businessObjectList;
    }


    /**
     * Builds a List type for businessObjectClass so Jackson creates typed elements rather than
     * maps. On any IOException, which includes parse and mapping errors, it logs and returns an
     * empty list, unlike the node overload, which returns null.
     */
    public static <TBusinessObject> List<TBusinessObject> parseListNode(
            Class<TBusinessObject> businessObjectClass, InputStream stringSource) {

        List<TBusinessObject> objects=null;
        try {
            objects = mapper.readValue(stringSource, mapper.getTypeFactory().constructCollectionType(List.class, businessObjectClass));
        } catch (IOException e) {
            Log.w(TAG, e);
            objects = new ArrayList<TBusinessObject>();
        }
        return objects;
    }
}
