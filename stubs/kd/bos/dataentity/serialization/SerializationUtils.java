// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/** JSON (de)serialisation, handed to fastjson; a JSON object read as a Map keeps its order (LinkedHashMap). */
public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class) {
            return (T) JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        }
        return JSON.parseObject(json, type);
    }
}
