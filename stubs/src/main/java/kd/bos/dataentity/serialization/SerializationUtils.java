/* Stand-in for the host platform's JSON serialization: records as their JSON form, other objects as beans. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.DataStore;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(DataStore.toJsonValue(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
