/*
 * Base list plugin for the supplier side. It adds the current user's business partner filter to
 * every list query and refreshes the list when the tabap tab changes.
 */
package kd.scm.scp.formplugin.boslist;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商端列表基类：按商务伙伴过滤，切换页签 tabap 时刷新列表以重新取页签过滤条件
 */
public class ScpBosListPlugin extends AbstractListPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        // Forms without a tabap control still work; they just get no refresh on tab change.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The partner filter is appended after the base filters, so it narrows whatever they
        // already hold.
        super.setFilter(e);
        e.getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
    }
}
