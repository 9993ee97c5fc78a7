// Stand-in for the host platform (kd.bos): plain in-memory early-warning receiver plug-in.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnCustomReceiver {
    List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] dataEntities);
}
