// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * Schemaless type: it learns its properties from the values its objects are given
 * (an entry collection, a reference to another entity, a plain field).
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type an entry belongs to (null for an entity). */
    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Entry tables that the library's code names, by "entity.entry". */
    private static final java.util.Map<String, String> ENTRY_TABLES = new java.util.HashMap<>();

    static {
        ENTRY_TABLES.put("cad_calcsimulationresult.entryentity", "t_cad_calcsimularsentry");
        ENTRY_TABLES.put("cad_calceffectiveresult.entryentity", "t_cad_calceffectrsentry");
        ENTRY_TABLES.put("cad_costbom.copentry", "t_bd_vicebomentry");
        ENTRY_TABLES.put("cad_costbom.entry", "t_bd_bomentry");
        ENTRY_TABLES.put("cad_routersetting.materialentry", "t_cad_routersetting_entry");
    }

    /** The table: an entry's named table above, else the host's convention "t_" + number. */
    public String getAlias() {
        String table = parent == null ? null : ENTRY_TABLES.get(parent.getName() + "." + name);
        return table != null ? table : "t_" + name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    private void add(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The entry type of a collection property, made on first use. */
    public synchronized EntryType entryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof EntryProp) {
            return (EntryType) ((EntryProp) p).getItemType();
        }
        EntryType itemType = new EntryType(entryName);
        ((DynamicObjectType) itemType).parent = this;
        EntryProp prop = new EntryProp(entryName, itemType);
        properties.remove(p);
        add(prop);
        return (EntryType) prop.getItemType();
    }

    /** Records the property a value is put into; a property first seen empty takes the kind of a later value. */
    public synchronized void learn(String propName, Object value) {
        IDataEntityProperty known = properties.get(propName);
        if (value instanceof DynamicObjectCollection || known != null
                && (value == null || known.getPropertyType() != Object.class)) {
            return;
        }
        properties.remove(known);
        if (value == null) {
            add(new DynamicProperty(propName, Object.class));
        } else if (value instanceof DynamicObject) {
            String ref = ((DynamicObject) value).getDataEntityType().getName();
            add(ref.equals(name) ? new ParentBasedataProp(propName, ref) : new BasedataProp(propName, ref));
        } else {
            add(new DynamicProperty(propName, value.getClass()));
        }
    }
}
