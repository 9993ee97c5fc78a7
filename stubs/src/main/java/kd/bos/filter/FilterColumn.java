// Stand-in for the host platform (kd.bos): plain in-memory list filter column with its default values.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = values;
    }
}
