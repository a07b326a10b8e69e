/* Stand-in for the host platform's metadata cache: the entity types of the in-memory store. */
package kd.bos.entity;

import kd.bos.host.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DataStore.get().type(entityName);
    }
}
