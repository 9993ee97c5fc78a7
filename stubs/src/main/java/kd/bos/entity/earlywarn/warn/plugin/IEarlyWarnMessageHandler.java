// Stand-in for the host platform (kd.bos): plain in-memory early-warning message plug-in.
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;

public interface IEarlyWarnMessageHandler {
    EarlyWarnMessageInfo singleMessageBuilder(DynamicObject dataEntity, EarlyWarnContext context);

    EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext context);
}
