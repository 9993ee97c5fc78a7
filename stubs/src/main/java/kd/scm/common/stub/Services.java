// Replacement for remote services called by name: registers them with the dispatch stand-in when it first looks one up.
package kd.scm.common.stub;

import kd.bos.stub.MemoryStore;

public final class Services {
    static {
        MemoryStore.registerService("LotCodeRuleService", new LotCodeRuleService());
        MemoryStore.registerService("IScpSalOutAuditAutoModuleConsumeService", new ScpSalOutAuditAutoModuleConsumeService());
    }

    private Services() {
    }
}
