// Stand-in for the host platform (kd.bos), plain and in memory: event before a lookup list opens.
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter parameter) { super(source); this.property = property; this.formShowParameter = parameter; }
    public IDataEntityProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
}
