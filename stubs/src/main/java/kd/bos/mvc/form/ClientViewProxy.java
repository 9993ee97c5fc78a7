// Stand-in for the host platform (kd.bos), plain and in memory: client proxy: records the control methods invoked.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    public final List<Object[]> invoked = new ArrayList<>();
    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        invoked.add(new Object[] { controlKey, methodName, args });
    }
}
