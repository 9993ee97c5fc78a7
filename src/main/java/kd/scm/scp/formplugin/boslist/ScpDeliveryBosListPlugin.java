/*
 * Narrows the supplier delivery list to the rows of the selected tab. setFilter lets the parent
 * class add its filters first. It then asks getCustomFilter for a condition built from the current
 * tab of the tabap control and appends it to the custom filters.
 */
package kd.scm.scp.formplugin.boslist;

import java.math.BigDecimal;

import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 供应商端承诺发货单列表动态过滤插件
 * <p>
 */
public final class ScpDeliveryBosListPlugin extends ScpBosListPlugin {

  @Override
  public void clientCallBack(ClientCallBackEvent e) {
    super.clientCallBack(e);
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    // 与当前页签相关的过滤条件
    QFilter qFilter = this.getCustomFilter();
    // Unknown tab keys yield null, so the list then shows only what the inherited filters allow.
    if (qFilter != null) {
      e.getCustomQFilters().add(qFilter);
    }
  }

  /**
   * 获取与当前页签相关的过滤条件
   * <p>
   *
   * @return 当前页签过滤条件
   */
  private QFilter getCustomFilter() {

    // 初始化查询条件
    QFilter qFilter = null;

    // 获取列表页签
    Tab tab = this.getView().getControl("tabap");
    String currentTab = tab.getCurrentTab();

    // 未选中页签时默认为待承诺页签
    if (currentTab == null || currentTab.isEmpty()) {
      currentTab = "topromise";
    }

    switch (currentTab) {
      case "todo":
        // 待办
        qFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
        break;
      case "topromise":
        // 待承诺
        qFilter = new QFilter("materialentry.promisestatus", "in", new String[]{"A", "C"})
            .and("billstatus", "=", "C");
        break;
      case "todelivery":
        // 待发货
        qFilter = new QFilter("materialentry.promisestatus", "in", new String[]{"B", "D"}).and(
            QFilter.of("materialentry.sumoutstockbaseqty < materialentry.promisebasicqty"));
        break;
      case "havedelivery":
        // 已发货
        qFilter = new QFilter("materialentry.sumoutstockbaseqty", ">", BigDecimal.ZERO);
        break;
      default:
        break;
    }

    return qFilter;
  }
}
