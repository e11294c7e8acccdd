// Small working replacement for afinal's FinalDb: keeps entities in SQLite, one table per class and one column per field.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

public class FinalDb {

	private static final String DB_NAME = "afinal.db";

	private final SQLiteDatabase db;
	private final Set<Class<?>> checkedTables = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context) {
		return new FinalDb(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
	}

	public void checkTableExist(Class<?> clazz) {
		synchronized (checkedTables) {
			if (checkedTables.contains(clazz)) {
				return;
			}
			Field id = idField(clazz);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(clazz))
					.append(" (").append(id.getName())
					.append(isInteger(id.getType()) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
			for (Field field : columns(clazz)) {
				if (!field.equals(id)) {
					sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
				}
			}
			db.execSQL(sql.append(')').toString());
			checkedTables.add(clazz);
		}
	}

	/** Inserts the entity and, for a numeric id, writes the id SQLite gave the row back into it. */
	public boolean saveBindId(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		Field id = idField(clazz);
		ContentValues values = values(entity);
		if (isInteger(id.getType())) {
			values.remove(id.getName());
		}
		long rowId = db.insert(tableName(clazz), null, values);
		if (rowId == -1) {
			return false;
		}
		if (isInteger(id.getType())) {
			set(entity, id, toType(id.getType(), rowId));
		}
		return true;
	}

	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		Field id = idField(clazz);
		ContentValues values = values(entity);
		values.remove(id.getName());
		db.update(tableName(clazz), values, id.getName() + "=?", new String[] { String.valueOf(get(entity, id)) });
	}

	public void delete(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		Field id = idField(clazz);
		db.delete(tableName(clazz), id.getName() + "=?", new String[] { String.valueOf(get(entity, id)) });
	}

	public void deleteAll(Class<?> clazz) {
		checkTableExist(clazz);
		db.delete(tableName(clazz), null, null);
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTableExist(clazz);
		db.delete(tableName(clazz), isEmpty(strWhere) ? null : strWhere, null);
	}

	/** strWhere is the text after WHERE and may end in an ORDER BY clause. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		checkTableExist(clazz);
		String sql = "SELECT * FROM " + tableName(clazz) + (isEmpty(strWhere) ? "" : " WHERE " + strWhere);
		return query(clazz, sql, null);
	}

	public <T> T findById(Object id, Class<T> clazz) {
		checkTableExist(clazz);
		List<T> list = query(clazz, "SELECT * FROM " + tableName(clazz) + " WHERE " + idField(clazz).getName() + "=?",
				new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	private <T> List<T> query(Class<T> clazz, String sql, String[] args) {
		List<Field> fields = columns(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				T entity = newInstance(clazz);
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index)) {
						set(entity, field, read(cursor, index, field.getType()));
					}
				}
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static String tableName(Class<?> clazz) {
		return clazz.getName().replace('.', '_').replace('$', '_');
	}

	/** The field marked @Id, else one named id or _id. */
	private static Field idField(Class<?> clazz) {
		Field named = null;
		for (Field field : columns(clazz)) {
			if (field.isAnnotationPresent(Id.class)) {
				return field;
			}
			if (named == null && (field.getName().equals("id") || field.getName().equals("_id"))) {
				named = field;
			}
		}
		if (named == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no id field");
		}
		return named;
	}

	/** The instance fields of the class and its superclasses that have a column type and are not transient. */
	private static List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| field.isAnnotationPresent(Transient.class) || !isColumnType(field.getType())) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static boolean isColumnType(Class<?> type) {
		return isInteger(type) || isReal(type) || type == boolean.class || type == Boolean.class || type == char.class
				|| type == Character.class || type == String.class || type.isEnum();
	}

	private static boolean isInteger(Class<?> type) {
		return type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class;
	}

	private static boolean isReal(Class<?> type) {
		return type == float.class || type == Float.class || type == double.class || type == Double.class;
	}

	private static String sqlType(Class<?> type) {
		return isInteger(type) ? "INTEGER" : isReal(type) ? "REAL" : "TEXT";
	}

	/** Numbers are stored as numbers; booleans as 'true'/'false', enums by name, the rest as text. */
	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			Object value = get(entity, field);
			String name = field.getName();
			if (value == null) {
				values.putNull(name);
			} else if (isInteger(field.getType())) {
				values.put(name, ((Number) value).longValue());
			} else if (isReal(field.getType())) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Enum) {
				values.put(name, ((Enum<?>) value).name());
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (isInteger(type)) {
			return toType(type, cursor.getLong(index));
		}
		if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		}
		String text = cursor.getString(index);
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == char.class || type == Character.class) {
			return text.isEmpty() ? null : text.charAt(0);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class) type, text);
		}
		return text;
	}

	private static Object toType(Class<?> type, long value) {
		if (type == int.class || type == Integer.class) {
			return (int) value;
		}
		if (type == short.class || type == Short.class) {
			return (short) value;
		}
		if (type == byte.class || type == Byte.class) {
			return (byte) value;
		}
		return value;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + clazz.getName(), e);
		}
	}

	private static Object get(Object entity, Field field) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void set(Object entity, Field field, Object value) {
		if (value == null) {
			return;
		}
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
