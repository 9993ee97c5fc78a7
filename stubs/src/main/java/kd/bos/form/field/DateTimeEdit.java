// Stand-in for the host platform (kd.bos), plain and in memory: date field editor.
package kd.bos.form.field;

import java.util.Date;
import kd.bos.form.IFormView;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;
    public DateTimeEdit(String key, IFormView view) { super(key, view); }
    public void setMinDate(Date minDate) { this.minDate = minDate; }
    public Date getMinDate() { return minDate; }
}
