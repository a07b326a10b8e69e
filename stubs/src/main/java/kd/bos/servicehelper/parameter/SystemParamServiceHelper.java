/* Stand-in for the host platform's system parameters: the public parameters of a group come from the data folder's settings.json under the group's name. */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.host.DataStore;

public class SystemParamServiceHelper {

    public Map<String, Object> loadPublicParametersFromCache(String group) {
        return DataStore.get().getSettings().getJSONObject(group);
    }
}
