/*
 * Builds the per-object message for the VMI stock warning and points its link at the scp_vmipanel
 * form under the site's base URL. No merged message is produced.
 */
package kd.scm.scp.formplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.url.UrlService;
import kd.scm.common.util.PurSysParamUtils;

public class VmiWarnMessageHandler implements IEarlyWarnMessageHandler {
    // 为物料库存预警生成统一的预警消息。每一个预警对象单独生成一条子消息
    @Override
    public EarlyWarnMessageInfo singleMessageBuilder(DynamicObject dynamicObject, EarlyWarnContext earlyWarnContext) {
        EarlyWarnMessageInfo info = new EarlyWarnMessageInfo();
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The domain context URL goes through PurSysParamUtils.buildUrl before the form path is
        // appended, giving that base followed by "/index.html?formId=scp_vmipanel".
        String realDomainContextUrl = PurSysParamUtils.buildUrl(domainContextUrl);
        info.setContentUrl(realDomainContextUrl + "/index.html?formId=scp_vmipanel");
        return info;
    }

    //暂时不考虑合并消息
    @Override
    public EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext earlyWarnContext) {
        // Returning null means no merged message is built, so only the single messages above are
        // sent.
        return null;
    }
}
