/*
 * Before a list form opens, sets its selected entity to entryentity1, so row selection on that
 * list applies to that entry instead of the default.
 */
package kd.scm.scp.formplugin.list;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class ScpCheckListSelectedEntityPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.setSelectedEntity("entryentity1");
    }
}
