// Stand-in for the host platform (kd.bos), plain and in memory: a form's view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    IPageCache getPageCache();
    String getPageId();
    String getEntityId();
    IFormView getMainView();
    IFormView getViewNoPlugin(String pageId);
    <T> T getService(Class<T> type);
    OperationResult invokeOperation(String operateKey);
    void showForm(FormShowParameter parameter);
    void sendFormAction(IFormView view);
    void close();
    void openUrl(String url);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showTipNotification(String msg);
    void showTipNotification(String msg, Integer duration);
    void showErrorNotification(String msg);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options);
    void showOperationResult(OperationResult result, String title);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void updateView();
    void updateView(String key);
    void updateView(String key, int row);
}
