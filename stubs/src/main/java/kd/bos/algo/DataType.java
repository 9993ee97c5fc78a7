// Stand-in for the host platform (kd.bos): plain in-memory column type of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public final class DataType {
    public static final DataType LongType = new DataType("long");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType BigDecimalType = new DataType("decimal");
    public static final DataType BooleanType = new DataType("boolean");
    public static final DataType DateType = new DataType("date");
    public static final DataType StringType = new DataType("text");
    public static final DataType AnyType = new DataType("any");
    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a column holding values of this property. */
    public static DataType of(DynamicProperty p) {
        return p instanceof LongProp ? LongType : p instanceof IntegerProp ? IntegerType : p instanceof DecimalProp ? BigDecimalType
                : p instanceof BooleanProp ? BooleanType : p instanceof DateTimeProp ? DateType : p instanceof TextProp ? StringType : AnyType;
    }

    /** A property of this type, for plain objects made from rows. */
    public DynamicProperty newProperty(String field) {
        return this == LongType ? new LongProp(field) : this == IntegerType ? new IntegerProp(field) : this == BigDecimalType ? new DecimalProp(field)
                : this == BooleanType ? new BooleanProp(field) : this == DateType ? new DateTimeProp(field)
                : this == StringType ? new TextProp(field) : new DynamicProperty(field);
    }

    @Override
    public String toString() {
        return name;
    }
}
