/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/**
 * Entity types and operation registrations, read from every "metadata.properties" on the class
 * path: "fields.ENTITY=name:PropClass,..." gives an entity's typed fields, and
 * "op.ENTITY.OPERATION=class,..." the validators and services that the operation runs, in order, and
 * "optype.ENTITY.OPERATION=donothing" an operation that does not save its bills.
 */
public class EntityMetadataCache {

    private static final Properties METADATA = load();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private static Properties load() {
        Properties properties = new Properties();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata.properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::newType);
    }

    private static DynamicObjectType newType(String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String field : list("fields." + entityName)) {
            String[] nameAndType = field.split(":");
            try {
                FieldProp prop = (FieldProp) Class.forName("kd.bos.entity.property." + nameAndType[1].trim()).newInstance();
                prop.setName(nameAndType[0].trim());
                type.getProperties().add(prop);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(field, e);
            }
        }
        return type;
    }

    /** The class names registered on an operation of an entity; empty when none. */
    public static List<String> getOperationPlugIns(String entityName, String operationKey) {
        return list("op." + entityName + "." + operationKey);
    }

    /** The type of an operation of an entity; "" for one that saves its bills. */
    public static String getOperationType(String entityName, String operationKey) {
        return METADATA.getProperty("optype." + entityName + "." + operationKey, "").trim();
    }

    private static List<String> list(String key) {
        String value = METADATA.getProperty(key, "").trim();
        return value.isEmpty() ? Collections.emptyList() : new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
    }
}
