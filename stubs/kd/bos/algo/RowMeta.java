// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public String getFieldName(int index) {
		return fields[index].getName();
	}

	/** Index of a field, matched without regard to case; an unknown name throws. */
	public int getFieldIndex(String name) {
		int i = indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Field " + name + " not found in " + java.util.Arrays.toString(getFieldNames()));
		}
		return i;
	}

	int indexOf(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		return -1;
	}

	int size() {
		return fields.length;
	}
}
