/*
 * Completes a row split on a chasing plan entry. The inherited helper maps the source row and each
 * new row index to its promiseqty. The split is refused when that map is empty or any value equals
 * zero; otherwise promiseqty is apportioned through the inherited setQtyValue. Each new row then
 * receives a fresh global id in srcbillentryid and the source row's productmaterial_id.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.scm.common.splitrow.AbstractSplitRowParamServiceImplPlugin;
import kd.scm.common.splitrow.SplitRowParamDTO;

/**
 * 追料计划单拆分行动态表单插件
 */
public final class ScpChasingPlanSplitRowEdit extends AbstractSplitRowParamServiceImplPlugin {

    /**
     * 初始化拆分行参数
     */
    @Override
    public void initConfig() {
        // Sets the inherited recalculation flag to false; the quantities are handled in
        // calSecondaryDevelopment below.
        setIsReCal(false);
    }

    /**
     * 按承诺数量分摊拆分出的新行，并为新行生成拆分行标识
     * @param splitRowParam 拆分行参数Dto
     */
    @Override
    public void calSecondaryDevelopment(SplitRowParamDTO splitRowParam) {
        DynamicObject dataEntity = splitRowParam.getDataEntity();
        String entryKey = splitRowParam.getEntryKey();
        Integer srcRowIndex = splitRowParam.getSrcRowIndex();
        List<Integer> newRowIndex = splitRowParam.getNewRowIndex();
        // 获取各行的承诺数量
        Map<Integer, BigDecimal> rowQtyMap = this.getRowIndexQtyMapping(dataEntity, entryKey, "promiseqty", "unit", srcRowIndex, newRowIndex);

        // 当前拆分的行不为空，且没有数量是为0的数据，才可拆分
        if (!rowQtyMap.isEmpty() && rowQtyMap.values().stream().noneMatch(qty -> qty.compareTo(BigDecimal.ZERO) == 0)) {
            // 分摊承诺数量
            setQtyValue(dataEntity, srcRowIndex, newRowIndex, rowQtyMap, "promiseqty", entryKey, false);
        } else {
            // The check uses compareTo, so 0.00 counts as zero as well, and the exception aborts
            // the split before any ids are generated.
            throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。",
                    "ScpChasingPlanSplitRowEdit_0", "scm-scp-formplugin", new Object[0]));
        }
        // 为每个新行生成一个拆分行标识
        long[] genGlobalLongIds = DB.genGlobalLongIds(newRowIndex.size());

        // 处理新行的行标识和产品物料
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entryKey);
        DynamicObject srcDy = dynamicObjectCollection.get(srcRowIndex);
        for (int i = 0; i < newRowIndex.size(); i++) {
            int index = newRowIndex.get(i);
            // The id array is exactly as long as newRowIndex, so position i pairs new row
            // newRowIndex.get(i) with id i. For a split into rows 3 and 4, row 3 gets the first id
            // and row 4 the second.
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            // 更新本次拆分成的新的分录行拆分行标识
            dynamicObject.set("srcbillentryid", String.valueOf(genGlobalLongIds[i]));
            dynamicObject.set("productmaterial_id", srcDy.get("productmaterial_id"));
        }
    }

}
