// Replacement for the shared supply-chain library (kd.scm.common): what a split-row plug-in is told about a split.
package kd.scm.common.splitrow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitRowParamDTO {
    private final DynamicObject dataEntity;
    private final String entryKey;
    private final Integer srcRowIndex;
    private final List<Integer> newRowIndex;

    SplitRowParamDTO(DynamicObject dataEntity, String entryKey, Integer srcRowIndex, List<Integer> newRowIndex) {
        this.dataEntity = dataEntity;
        this.entryKey = entryKey;
        this.srcRowIndex = srcRowIndex;
        this.newRowIndex = newRowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public String getEntryKey() { return entryKey; }

    public Integer getSrcRowIndex() { return srcRowIndex; }

    public List<Integer> getNewRowIndex() { return newRowIndex; }
}
