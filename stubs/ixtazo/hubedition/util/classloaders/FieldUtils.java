// Stand-in for the platform that loads the connector: reflective reads and writes of fields by name,
// up the superclass chain.
package ixtazo.hubedition.util.classloaders;

import java.lang.reflect.Field;

/**
 * Reads and writes fields reflectively, making each field accessible first and casting read values
 * to the requested type; lookups by name climb the superclass chain, except
 * getInstanceFieldValueFromClass, which checks only the given declaring class.
 */
public class FieldUtils {
    public <V> V getFieldValue(Field field, Object obj, Class<V> type) throws IllegalAccessException {
        field.setAccessible(true);
        return type.cast(field.get(obj));
    }

    public Object getInstanceFieldValue(Object obj, String name) throws ReflectiveOperationException {
        return getInstanceFieldValue(obj, name, Object.class);
    }

    public <V> V getInstanceFieldValue(Object obj, String name, Class<V> type) throws ReflectiveOperationException {
        return getFieldValue(findField(obj.getClass(), name), obj, type);
    }

    public Object getInstanceFieldValueFromClass(Object obj, String name, Class<?> declaringClass) throws ReflectiveOperationException {
        return getFieldValue(declaringClass.getDeclaredField(name), obj, Object.class);
    }

    public Object getStaticFieldValue(Class<?> cls, String name) throws ReflectiveOperationException {
        return getStaticFieldValue(cls, name, Object.class);
    }

    public <V> V getStaticFieldValue(Class<?> cls, String name, Class<V> type) throws ReflectiveOperationException {
        return getFieldValue(findField(cls, name), null, type);
    }

    public void setField(Field field, Object obj, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(obj, value);
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
