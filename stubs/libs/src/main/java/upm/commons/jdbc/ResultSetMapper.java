// Stand-in for the maker's library upm.commons.jdbc: maps a result set row to an object.
package upm.commons.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Transient;

public class ResultSetMapper {

    /**
     * Builds a T through its no-arg constructor and fills every field that is not @Transient from
     * the current row; next() is never called. A primitive field takes 0 or false for SQL NULL,
     * a boxed or object field takes null.
     */
    public static <T> T mapRow(ResultSet rs, Class<T> type) throws SQLException, ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T row = constructor.newInstance();
        for (Field field : mappedFields(type)) {
            String label = columnName(field);
            Class<?> fieldType = field.getType();
            Object value;
            if (fieldType == long.class) {
                value = rs.getLong(label);
            } else if (fieldType == int.class) {
                value = rs.getInt(label);
            } else if (fieldType == boolean.class) {
                value = rs.getBoolean(label);
            } else {
                value = rs.getObject(label, fieldType);
            }
            field.setAccessible(true);
            field.set(row, value);
        }
        return row;
    }

    // The declared instance fields of type that are not @Transient.
    static List<Field> mappedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())
                    && !field.isAnnotationPresent(Transient.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    // @Column's name, otherwise the field name (as for an @Id field without @Column).
    static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null ? column.name() : field.getName();
    }
}
