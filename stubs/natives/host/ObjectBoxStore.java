/*
 * Differs from ObjectBox chiefly in keeping everything inside the JVM: nothing is written to the
 * store's directory, a store opened again starts empty, and handles are keys into one static map
 * rather than native pointers.
 */
package host;

import io.objectbox.model.Model;
import io.objectbox.model.ModelEntity;
import io.objectbox.model.ModelProperty;
import io.objectbox.model.PropertyFlags;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's stand-in for ObjectBox's native library (objectbox-jni is served for Linux x86-64
 * only): a small in-memory store that plays the natives the app's boxes reach, the same on every
 * machine. Objects are kept per entity type and id as property values; they are read back by
 * creating the entity class and setting its fields by the model's property names. Transactions are
 * plain handles: a put is seen at once.
 */
public class ObjectBoxStore {

    /** Store, transaction, cursor and query handles, each mapped to its object. */
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    /** One entity type of the model: its property ids by name, and its objects' values by id. */
    static final class Type {
        final int id;
        int idProperty;
        final Map<String, Integer> propertyIds = new HashMap<>();
        final ConcurrentSkipListMap<Long, Map<Integer, Object>> objects = new ConcurrentSkipListMap<>();
        Class<?> entityClass;
        long lastId;

        Type(int id) {
            this.id = id;
        }
    }

    static final class Tx {
        final Map<String, Type> types;
        final boolean readOnly;
        boolean recycled;

        Tx(Map<String, Type> types, boolean readOnly) {
            this.types = types;
            this.readOnly = readOnly;
        }
    }

    /** A cursor's type, the object a put is collecting, and the id first/next stand on. */
    static final class Cur {
        final Type type;
        Map<Integer, Object> values;
        long position;

        Cur(Type type) {
            this.type = type;
        }
    }

    /** A query (and its builder): the type and its equal conditions {property id, value, case-sensitive}. */
    static final class Query {
        final Type type;
        final List<Object[]> conditions = new ArrayList<>();

        Query(Type type) {
            this.type = type;
        }
    }

    static long handle(Object object) {
        long handle = LAST_HANDLE.incrementAndGet();
        HANDLES.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T of(long handle) {
        return (T) HANDLES.get(handle);
    }

    /** Creates the entity for a stored id, or null when none is stored under it. */
    static Object read(Type type, Long id) {
        Map<Integer, Object> values = id == null ? null : type.objects.get(id);
        if (values == null) {
            return null;
        }
        try {
            Constructor<?> constructor = type.entityClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Map.Entry<String, Integer> property : type.propertyIds.entrySet()) {
                Object value = values.get(property.getValue());
                Field field = type.entityClass.getDeclaredField(property.getKey());
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                if (value == null) {
                    if (!fieldType.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    field.set(entity, ((Number) value).longValue() != 0);
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    field.set(entity, ((Number) value).intValue());
                } else if (fieldType == long.class || fieldType == Long.class) {
                    field.set(entity, ((Number) value).longValue());
                } else {
                    field.set(entity, value);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + type.entityClass, e);
        }
    }

    /**
     * One collect call of a put: flag 1 opens the object, 2 completes it under its id (0 assigns the
     * next one); property id 0 marks an unused slot.
     */
    static long collect(long cursor, long key, int flags, Object... idsAndValues) {
        Cur cur = of(cursor);
        if ((flags & 1) != 0) {
            cur.values = new HashMap<>();
        }
        for (int i = 0; i < idsAndValues.length; i += 2) {
            int propertyId = (Integer) idsAndValues[i];
            if (propertyId != 0) {
                cur.values.put(propertyId, idsAndValues[i + 1]);
            }
        }
        if ((flags & 2) == 0) {
            return 0;
        }
        Type type = cur.type;
        synchronized (type) {
            // A non-zero key is taken as given and raises lastId, even for an id never handed out;
            // ObjectBox rejects such a put with an exception unless the entity's id is marked
            // assignable.
            long id = key != 0 ? key : type.lastId + 1;
            type.lastId = Math.max(type.lastId, id);
            cur.values.put(type.idProperty, id);
            type.objects.put(id, cur.values);
            cur.values = null;
            return id;
        }
    }

    @Implements(className = "io.objectbox.internal.NativeLibraryLoader", isInAndroidSdk = false)
    public static class Loader {
        /** Nothing to load: the store below plays the library. */
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(className = "io.objectbox.BoxStore", isInAndroidSdk = false)
    public static class Store {
        /** Opens an empty store for the model's entity types. */
        @Implementation
        protected static long nativeCreateWithFlatOptions(byte[] options, byte[] modelBytes) {
            Model model = Model.getRootAsModel(ByteBuffer.wrap(modelBytes));
            Map<String, Type> types = new HashMap<>();
            for (int i = 0; i < model.entitiesLength(); i++) {
                ModelEntity entity = model.entities(i);
                Type type = new Type((int) entity.id().id());
                for (int p = 0; p < entity.propertiesLength(); p++) {
                    ModelProperty property = entity.properties(p);
                    type.propertyIds.put(property.name(), (int) property.id().id());
                    if ((property.flags() & PropertyFlags.ID) != 0) {
                        type.idProperty = (int) property.id().id();
                    }
                }
                types.put(entity.name(), type);
            }
            return handle(types);
        }

        @Implementation
        protected static int nativeRegisterEntityClass(long store, String entityName, Class<?> entityClass) {
            Type type = ObjectBoxStore.<Map<String, Type>>of(store).get(entityName);
            type.entityClass = entityClass;
            return type.id;
        }

        @Implementation
        protected static long nativeBeginTx(long store) {
            return handle(new Tx(ObjectBoxStore.<Map<String, Type>>of(store), false));
        }

        @Implementation
        protected static long nativeBeginReadTx(long store) {
            return handle(new Tx(ObjectBoxStore.<Map<String, Type>>of(store), true));
        }
    }

    @Implements(className = "io.objectbox.Transaction", isInAndroidSdk = false)
    public static class Transaction {
        @Implementation
        protected long nativeCreateCursor(long tx, String entityName, Class<?> entityClass) {
            return handle(new Cur(ObjectBoxStore.<Tx>of(tx).types.get(entityName)));
        }

        @Implementation
        protected boolean nativeIsReadOnly(long tx) {
            return ObjectBoxStore.<Tx>of(tx).readOnly;
        }

        /**
         * Always true in this stub, so a transaction may be used from any thread; ObjectBox ties a
         * transaction to the thread that began it.
         */
        @Implementation
        protected boolean nativeIsOwnerThread(long tx) {
            return true;
        }

        @Implementation
        protected boolean nativeIsActive(long tx) {
            return !ObjectBoxStore.<Tx>of(tx).recycled;
        }

        @Implementation
        protected boolean nativeIsRecycled(long tx) {
            return ObjectBoxStore.<Tx>of(tx).recycled;
        }

        @Implementation
        protected void nativeRecycle(long tx) {
            ObjectBoxStore.<Tx>of(tx).recycled = true;
        }

        @Implementation
        protected void nativeRenew(long tx) {
            ObjectBoxStore.<Tx>of(tx).recycled = false;
        }
    }

    @Implements(className = "io.objectbox.Cursor", isInAndroidSdk = false)
    public static class Cursor {
        @Implementation
        protected int nativePropertyId(long cursor, String propertyName) {
            Integer id = ObjectBoxStore.<Cur>of(cursor).type.propertyIds.get(propertyName);
            return id != null ? id : 0;
        }

        @Implementation
        protected static Object nativeFirstEntity(long cursor) {
            Cur cur = of(cursor);
            Long first = cur.type.objects.isEmpty() ? null : cur.type.objects.firstKey();
            cur.position = first != null ? first : 0;
            return read(cur.type, first);
        }

        @Implementation
        protected static Object nativeNextEntity(long cursor) {
            Cur cur = of(cursor);
            Long next = cur.type.objects.higherKey(cur.position);
            cur.position = next != null ? next : cur.position;
            return read(cur.type, next);
        }

        @Implementation
        protected static long collect313311(long cursor, long key, int flags,
                int s1, String v1, int s2, String v2, int s3, String v3, int b1, byte[] bytes,
                int l1, long lv1, int l2, long lv2, int l3, long lv3,
                int i1, int iv1, int i2, int iv2, int i3, int iv3,
                int f1, float fv1, int d1, double dv1) {
            return collect(cursor, key, flags, s1, v1, s2, v2, s3, v3, b1, bytes, l1, lv1, l2, lv2,
                    l3, lv3, i1, iv1, i2, iv2, i3, iv3, f1, fv1, d1, dv1);
        }

        @Implementation
        protected static long collect400000(long cursor, long key, int flags,
                int s1, String v1, int s2, String v2, int s3, String v3, int s4, String v4) {
            return collect(cursor, key, flags, s1, v1, s2, v2, s3, v3, s4, v4);
        }
    }

    @Implements(className = "io.objectbox.query.QueryBuilder", isInAndroidSdk = false)
    public static class Builder {
        @Implementation
        protected long nativeCreate(long store, String entityName) {
            return handle(new Query(ObjectBoxStore.<Map<String, Type>>of(store).get(entityName)));
        }

        @Implementation
        protected long nativeEqual(long builder, int propertyId, String value, boolean caseSensitive) {
            List<Object[]> conditions = ObjectBoxStore.<Query>of(builder).conditions;
            conditions.add(new Object[]{propertyId, value, caseSensitive});
            return conditions.size();
        }

        /** The built query shares the builder's conditions (ANDed, as conditions are by default). */
        @Implementation
        protected long nativeBuild(long builder) {
            return builder;
        }
    }

    @Implements(className = "io.objectbox.query.Query", isInAndroidSdk = false)
    public static class Finder {
        /** The first object in id order that meets every condition, or null. */
        @Implementation
        protected Object nativeFindFirst(long query, long cursor) {
            Query q = of(query);
            // The cursor argument, and with it its transaction, is ignored: the query scans the
            // type's current objects, while ObjectBox runs it inside the cursor's transaction.
            for (Map.Entry<Long, Map<Integer, Object>> object : q.type.objects.entrySet()) {
                boolean matches = true;
                for (Object[] condition : q.conditions) {
                    Object stored = object.getValue().get(condition[0]);
                    String value = (String) condition[1];
                    matches &= value == null ? stored == null : stored != null
                            && ((Boolean) condition[2] ? value.equals(stored) : value.equalsIgnoreCase((String) stored));
                }
                if (matches) {
                    return read(q.type, object.getKey());
                }
            }
            return null;
        }
    }
}
