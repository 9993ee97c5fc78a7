/*
 * Completes a row split on a delivery schedule entry. initConfig names the quantity, unit, basic
 * quantity and basic unit fields for the inherited split logic. calSecondaryDevelopment then
 * apportions promiseqty and, separately, promisebasicqty across the source row and the new rows
 * through the inherited helpers.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.splitrow.AbstractSplitRowParamServiceImplPlugin;
import kd.scm.common.splitrow.SplitRowParamDTO;

/**
 * 交货计划拆分行动态表单插件
 */
public final class ScpDeliveryScheduleSplitRowEdit extends AbstractSplitRowParamServiceImplPlugin {

    /**
     * 初始化拆分行参数：数量、单位、基本数量和基本单位字段
     */
    @Override
    public void initConfig() {
        setQtyField("qty");
        setUnitField("unit");
        setBasicQtyField("basicqty");
        setBasicUnitField("basicunit");
        // Sets the recalculation flag off, as the chasing plan split does.
        setIsReCal(false);
    }

    /**
     * 按承诺数量和承诺基本数量分摊拆分出的新行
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
            // 分摊承诺基本数量
            Map<Integer, BigDecimal> rowBasicQtyMap = this.getRowIndexQtyMapping(dataEntity, entryKey, "promisebasicqty", "basicunit", srcRowIndex, newRowIndex);
            // Only the promiseqty map is checked for zeros. The basic quantity map is read after
            // promiseqty has been apportioned and is passed to setQtyValue without its own check.
            setQtyValue(dataEntity, srcRowIndex, newRowIndex, rowBasicQtyMap, "promisebasicqty", entryKey, false);
        } else {
            // Throwing aborts the whole split, so neither quantity is apportioned.
            throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。",
                    "ScpDeliveryScheduleSplitRowEdit_0", "scm-scp-formplugin", new Object[0]));
        }
    }

}
