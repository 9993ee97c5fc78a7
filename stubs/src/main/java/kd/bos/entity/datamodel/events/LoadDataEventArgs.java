// Stand-in for the host platform (kd.bos), plain and in memory: a stored bill is being loaded.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) { super(source); }
}
