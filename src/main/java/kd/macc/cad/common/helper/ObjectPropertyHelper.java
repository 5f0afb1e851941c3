/*
 * Gets or sets a named field on a RowX, through that field's index in the given RowMeta, or on any
 * other object through ReflectUtil. A null object returns null or does nothing.
 */
package kd.macc.cad.common.helper;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class ObjectPropertyHelper {

  public static Object getFieldValue(Object obj, String fieldName, RowMeta rm) {
    if (obj == null) {
      return null;
    }

    Object value = null;
    if (obj instanceof RowX) {
      value = ((RowX) obj).get(rm.getFieldIndex(fieldName));
    } else {
      // rm is only used for RowX, so it may be null for other objects.
      value = ReflectUtil.getFieldValue(obj, fieldName);
    }

    return value;
  }

  public static void setFieldValue(Object obj, String fieldName, Object val, RowMeta rm) {
    if (obj == null) {
      return;
    }

    if (obj instanceof RowX) {
      ((RowX) obj).set(rm.getFieldIndex(fieldName), val);
    } else {
      ReflectUtil.setFieldValue(obj, fieldName, val);
    }

  }

}
