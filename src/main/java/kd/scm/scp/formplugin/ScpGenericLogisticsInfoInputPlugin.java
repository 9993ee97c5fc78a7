/*
 * Lets a user review and edit the logistics rows of one or more bills, and writes the edits back;
 * the bill type and the selection of bills arrive in the form's custom parameters. When the form's
 * data is created, a flat query of bill header and logistics fields is grouped by bill number.
 * Each bill becomes one outer entry row with its own nested logistics rows. Pressing bar_save
 * first runs validation in beforeItemClick, which cancels the click and shows a message on any
 * error; otherwise itemClick merges the grid rows into freshly loaded bills, saves them, clears
 * both entries and reloads. The bill type key travels from loading to saving through the page
 * cache under ENTRY_KEY.
 */
package kd.scm.scp.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.GenericLogisticsInfoQueryUtil;

/**
 * 通用物流信息录入界面
 */
public class ScpGenericLogisticsInfoInputPlugin extends AbstractFormPlugin {

    /**
     * Key read from the custom parameters to pick the bill type, and reused as the page cache key
     * under which that type is kept for saving.
     */
    protected static final String ENTRY_KEY = "ENTRY_KEY";

    /**
     * Outer entry of the form; holds one row per bill.
     */
    protected static final String ENTRY_ENTITY = "entryentity";

    /**
     * Nested entry under each outer row holding that bill's logistics rows; the same name prefixes
     * the logistics fields in the query and load field lists.
     */
    protected static final String LOG_ENTRY_ENTITY = "logentryentity";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registering the tbmain toolbar is what routes its items, such as bar_save, to
        // beforeItemClick and itemClick.
        addItemClickListeners("tbmain");
    }

    /**
     * Entries are filled once when the form's data is created; after a save, itemClick refills
     * them by calling allotDynamicData itself.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // 分配单据数据
        this.allotDynamicData();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);

        String evtItemKey = evt.getItemKey();
        // 点击事件
        switch (evtItemKey) {
            case "bar_save":
                // The outer entry is passed with its nested logistics rows, which beforeItemClick
                // has already checked.
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // Bill type stored by assembleShowEntryKey during loading; it selects which bill
                // entity saveBillInfo loads and writes.
                String entryKey = this.getPageCache().get(ENTRY_KEY);
                //保存单据物流信息
                this.saveBillInfo(dynamicObjectCollection, entryKey);
                //清除数据，并重新分配赋值
                this.clearData();
                this.getView().updateView();
                //重新分配赋值
                this.allotDynamicData();
                break;
            default:
                break;
        }
    }

    /**
     * Runs before itemClick for the same toolbar item; cancelling the event here is what keeps a
     * grid that fails validation from being saved.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 点击前校验
        String evtItemKey = evt.getItemKey();
        switch (evtItemKey) {
            case "bar_save":
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // True means at least one bill failed a check and the failure message has already
                // been shown.
                boolean fitNullValue = fitNullValue(dynamicObjectCollection);
                //物流信息校验不通过时，物流信息为空则补一行，并取消保存
                if (fitNullValue) {
                    // When the log entry the model currently exposes has no rows, a blank one is
                    // added so the user has a row to fill in.
                    DynamicObjectCollection entryColl = getModel().getEntryEntity(LOG_ENTRY_ENTITY);
                    if (entryColl == null || entryColl.size() == 0) {
                        getModel().createNewEntryRow(LOG_ENTRY_ENTITY);

                    }
                    // Cancelling here means itemClick never receives this bar_save click.
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks every logistics row of every bill row and returns true when any check fails, after
     * showing one message that lists all failures by bill number. Each log row is checked by
     * walking its type's properties, so a rule such as the phone check only runs if that property
     * exists in the row type. A row's missing fields are joined by '、' in fitDataResult, and a
     * delivery date earlier than the logistics date goes to fitDateResult. The row's text,
     * numbered from 1 within its bill, is then added to fitReturnResult.
     */
    public boolean fitNullValue(DynamicObjectCollection dynamicObjectsParam) {
        Map<String, Object> messageMap = new HashMap<>();
        boolean returnFlag = false;
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            String billNo = dynamicObject.getString("billno");
            StringBuffer fitReturnResult = new StringBuffer();
            StringBuffer fitDataResult = new StringBuffer();
            StringBuffer fitDateResult = new StringBuffer();
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                // Row numbers in the message count every log row of the bill, valid ones included,
                // so they match grid positions.
                int index = 1;
                //物流信息
                DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
                for (DynamicObject logRow : dynamicObjectCollection) {
                    boolean dateFlag = false;
                    boolean mustInt = false;
                    // The per-row buffers are reset here while fitReturnResult keeps growing for
                    // the whole bill; without the reset, one row's missing fields would be
                    // repeated in the next row's message.
                    fitDataResult.setLength(0);
                    fitDateResult.setLength(0);
                    // The logistics date is read before the property loop so the delivery date
                    // check works whichever order the two properties come in.
                    Date logDate = logRow.getDate("logdate");
                    for (IDataEntityProperty entityProperty : properties) {
                        String name = entityProperty.getName();
                        Object value = logRow.get(name);
                        switch (name) {
                            case "logsupplier":
                                //物流供应商非空
                                if (value == null || "".equals(value.toString().trim())) {
                                    // The display name comes from the form model, so the message
                                    // shows the field's localized caption rather than its key.
                                    fitDataResult.append(this.getModel().getProperty(name).getDisplayName().getLocaleValue()).append('、');
                                    mustInt = true;
                                }
                                break;
                            case "logdate":
                                //物流日期非空
                                if (value == null || "".equals(value.toString().trim())) {
                                    fitDataResult.append(this.getModel().getProperty(name).getDisplayName().getLocaleValue()).append('、');
                                    mustInt = true;
                                }
                                break;
                            case "logbillno":
                                //物流单号
                                if (value == null || "".equals(value.toString().trim())) {
                                    fitDataResult.append(this.getModel().getProperty(name).getDisplayName().getLocaleValue()).append('、');
                                    mustInt = true;
                                }
                                break;
                            case "recphone":
                                //收货人手机号：编码以nsf、sf、shunfeng开头的物流供应商必须录入
                                DynamicObject logsupplierdy = logRow.getDynamicObject("logsupplier");
                                // With no supplier there is no number to test, so the phone is not
                                // demanded; the empty supplier itself is reported by its own case.
                                if (logsupplierdy != null){
                                    String logsupplierNumber = logsupplierdy.getString("number");
                                    // Only the supplier's number prefix decides: a supplier
                                    // numbered "sf01" makes a blank phone an error, while one
                                    // numbered "ab01" does not.
                                    if (logsupplierNumber.startsWith("nsf") || logsupplierNumber.startsWith("sf") || logsupplierNumber.startsWith("shunfeng")){
                                        String logrecphone = logRow.getString(name);
                                        if(StringUtils.isBlank(logrecphone)) {
                                            fitDataResult.append(this.getModel().getProperty(name).getDisplayName().getLocaleValue()).append('、');
                                            mustInt = true;
                                        }
                                    }
                                }
                                break;
                            case "logdelidate":
                                //送达日期不能早于物流日期
                                String deliDateName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                                String logDateName = this.getModel().getProperty("logdate").getDisplayName().getLocaleValue();
                                // Only a strictly earlier delivery date fails: a logistics date on
                                // the 10th with delivery on the 9th is reported, while delivery on
                                // the 10th passes; if either date is empty, nothing is checked.
                                if (value != null && logDate != null && ((Date) value).before(logDate)) {
                                    fitDateResult.append(MessageFormat.format(ResManager.loadKDString("“{0}”不能早于“{1}”。", "ScpGenericLogisticsInfoInputPlugin_1", "scm-scp-formplugin")
                                            , deliDateName, logDateName));
                                    dateFlag = true;

                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Drops the trailing separator, turning "A、B、" into "A、B".
                    if (mustInt && fitDataResult.length() > 0) {
                        fitDataResult.deleteCharAt(fitDataResult.length() - 1);
                    }
                    // Picks one of three templates: missing fields plus the date text, missing
                    // fields only, or the date text only; in the last case {1} is filled by the
                    // empty field list.
                    if (fitDataResult.length() > 0 || fitDateResult.length() > 0) {
                        if (dateFlag && mustInt) {
                            fitReturnResult.append(MessageFormat.format(ResManager.loadKDString("第{0}行：“{1}”等字段未录入，{2}", "ScpGenericLogisticsInfoInputPlugin_2", "scm-scp-formplugin"), index, fitDataResult, fitDateResult));
                        } else if (!dateFlag && mustInt) {
                            fitReturnResult.append(MessageFormat.format(ResManager.loadKDString("第{0}行：“{1}”等字段未录入。", "ScpGenericLogisticsInfoInputPlugin_3", "scm-scp-formplugin"), index, fitDataResult));
                        } else if (!mustInt && dateFlag) {
                            fitReturnResult.append(MessageFormat.format(ResManager.loadKDString("第{0}行：{1}{2}", "ScpGenericLogisticsInfoInputPlugin_0", "scm-scp-formplugin"), index, fitDataResult, fitDateResult));
                        }
                    }
                    index++;
                }
            }
            // Keyed by bill number, so two outer rows with the same bill number keep only the
            // later row's message.
            if (fitReturnResult.length() > 0) {
                messageMap.put(billNo, fitReturnResult);
            }
        }
        StringBuilder messageBuilder = new StringBuilder();
        // Builds one line per failing bill; the lines follow HashMap order, not grid order.
        for (Map.Entry<String, Object> entry : messageMap.entrySet()) {
            returnFlag = true;
            messageBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}（单据编号：{1}）", "ScpGenericLogisticsInfoInputPlugin_5", "scm-scp-formplugin")
                    , entry.getValue(), entry.getKey())).append('\n').delete(messageBuilder.length(), messageBuilder.length());
        }
        // returnFlag is already true whenever a line was built; this branch adds the single dialog
        // that shows all the lines.
        if (messageBuilder.length() > 0) {
            returnFlag = true;
            this.getView().showMessage(ResManager.loadKDString("物流信息录入失败", "ScpGenericLogisticsInfoInputPlugin_6", "scm-scp-formplugin"), messageBuilder.toString(), MessageTypes.Commit);
        }
        return returnFlag;
    }

    /**
     * 清除数据
     */
    public void clearData() {
        // Removes the nested logistics rows before the outer rows; both must be empty for
        // allotDynamicData to index new rows from zero.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(LOG_ENTRY_ENTITY);
        model.deleteEntryData(ENTRY_ENTITY);
    }

    /**
     * 分配单据数据
     */
    protected void allotDynamicData() {
        // With no custom parameters, the entries stay empty and no query is made.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.size() > 0) {
            Long start = System.currentTimeMillis();
            String entryKey = this.assembleShowEntryKey(customParams);
            // Each record of the query carries the header fields plus one logistics row's fields
            // under aliases such as logentryid and logsupplier; assembleSelectFields supplies that
            // field list for the bill type.
            DynamicObjectCollection dynamicObjectCollection = ORMUtil.queryDynamicObjectCollection(entryKey, this.assembleSelectFields(entryKey), this.assembleQueryFilterMap(customParams));
            //获取单据头信息
            Set<String> billNoSet = new HashSet<>();
            ArrayList<DynamicObject> headArrayList = new ArrayList<>();
            HashMap<String, ArrayList<DynamicObject>> entryListHashMap = new HashMap<>();
            // Groups records by bill number and keeps the first record of each bill as its header.
            // For records A1, A2 and B1, the map ends as A→[A1, A2] and B→[B1], and headArrayList
            // holds A1 and B1; the second A record rebuilds the same list and overwrites it.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String billNo = dynamicObject.getString("billno");
                ArrayList<DynamicObject> entryDynamicObjectList = new ArrayList<>();
                for (DynamicObject entryLog : dynamicObjectCollection) {
                    if (billNo.equals(entryLog.getString("billno"))) {
                        entryDynamicObjectList.add(entryLog);
                    }
                }
                entryListHashMap.put(billNo, entryDynamicObjectList);
                if (!billNoSet.contains(billNo)) {
                    headArrayList.add(dynamicObject);
                    billNoSet.add(billNo);
                }
            }
            if (headArrayList.size() > 0) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                //获取单据头的字段
                List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(ENTRY_ENTITY).getDynamicObjectType());
                // Index of the outer row just created; it matches the position createNewEntryRow
                // uses only because the entry starts empty.
                int rowCount = 0;
                EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
                // The first record's property list is used for all records, as every record comes
                // from the same query and shares its type.
                DataEntityPropertyCollection entityProperties = headArrayList.get(0).getDynamicObjectType().getProperties();
                for (DynamicObject dynamicObject : headArrayList) {
                    model.createNewEntryRow(ENTRY_ENTITY);
                    for (IDataEntityProperty entityProperty : entityProperties) {
                        String proName = entityProperty.getName().toLowerCase();
                        Object value = entityProperty.getValue(dynamicObject);
                        // Only fields whose lower-cased name is also an outer entry field, such as
                        // billno or billid, are copied, and null values are skipped.
                        if (propertiesEntity.contains(proName) && value != null) {
                            model.setValue(proName, value, rowCount);
                        }
                    }
                    //获取物流信息字段
                    DynamicObjectCollection dynamicObjectCollectionUI = model.getEntryEntity(ENTRY_ENTITY, rowCount).getDynamicObjectCollection(LOG_ENTRY_ENTITY);
                    // The nested collection is read only for its type, whose property names limit
                    // which record fields are bound into logistics rows.
                    List<String> subPropertiesEntity = DynamicObjectUtil.getEntryentityProperties(dynamicObjectCollectionUI.getDynamicObjectType());
                    //过滤出来属于单据的物流信息
                    if (null != entryListHashMap.get(dynamicObject.getString("billno")) && entryListHashMap.get(dynamicObject.getString("billno")).size() > 0) {
                        // Selecting this outer row first makes the following nested-entry calls
                        // act on its logistics rows rather than another bill's. The list always
                        // holds at least the head record itself, so this branch runs for every
                        // bill.
                        grid.selectRows(rowCount);
                        model.deleteEntryData(LOG_ENTRY_ENTITY);
                        //批量赋值物流信息
                        model.batchCreateNewEntryRow(LOG_ENTRY_ENTITY
                                , DynamicFormUtil.batchBindData(entryListHashMap.get(dynamicObject.getString("billno"))
                                        , subPropertiesEntity
                                        , ""));
                    }
                    rowCount++;
                }
                // Leaves the first bill selected once all bills are filled, so the nested grid
                // shows that bill's rows.
                grid.selectRows(0);
            }
            Long end = System.currentTimeMillis();
        }
    }

    public Map<String, Map<String, Object>> assembleQueryFilterMap(Map<String, Object> showParameterMap) {
        // Filters are maps from field name to operator and value, the same shape saveBillInfo
        // builds for its id filter; these base entries come from the custom parameters.
        Map<String, Map<String, Object>> queryFilterMap = BillFormUtil.assembleFormParamMap(showParameterMap);
        Object entryKey = showParameterMap.get(ENTRY_KEY);
        //不是采方出库单时，追加商务伙伴过滤
        if (!"pur_saloutstock".equals(entryKey)) {
            // The raw parameter is compared here, so a missing ENTRY_KEY, which loads scp_order by
            // default, also gets the business partner filter.
            queryFilterMap.putAll(BizPartnerUtil.assembleBizPartner());
        }
        return queryFilterMap;
    }

    /**
     * 查询字段
     */
    public String assembleSelectFields(String billKey) {
        //扩展查询字段
        String queryFields = GenericLogisticsInfoQueryUtil.getQueryFields(billKey);
        // Builds the query field list for a bill type; the aliases put header and logistics fields
        // under the names allotDynamicData matches against the form's entries. Extra fields from
        // GenericLogisticsInfoQueryUtil are appended as is, with no separator added here, for
        // every known type except scp_receive, which also omits recphone. An unrecognised key
        // returns null.
        String properties = "";
        switch (billKey) {
            case "scp_order":
                properties = "id as billid";
                properties += ",billno,billdate,org.id purorg,supplier.id as supplier";
                properties += ",logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote,logentryentity.recphone recphone";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }else {
                    return properties;
                }
            case "scp_saloutstock":
            case "pur_saloutstock":
                properties = "id as billid";
                properties += ",billno,billdate,purorg.id purorg,org.id rcvorg,supplier.id supplier";
                properties += ",logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote,logentryentity.recphone recphone";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }else {
                    return properties;
                }
            case "scp_receive":
                properties = "id as billid";
                properties += ",billno,billdate,org.id purorg,rcvorg.id rcvorg,supplier.id supplier";
                properties += ",logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
                return properties;
            case "scp_invoice":
                properties = "id as billid";
                properties += ",billno,billdate,purorg.id purorg,org.id org,supplier.id supplier";
                properties += ",logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
                if (StringUtils.isNotBlank(queryFields)){
                    return properties + queryFields;
                }else {
                    return properties;
                }
            default:
                return null;
        }
    }

    /**
     * 参数处理
     */
    public String assembleShowEntryKey(Map<String, Object> showParameterMap) {
        // Returns the bill type from the custom parameters, defaulting to scp_order when it is
        // absent, and stores the result in the page cache; this is how itemClick later knows what
        // to save. Any non-null value is accepted through toString.
        Object entryKeyValue = showParameterMap.get(ENTRY_KEY);
        String entryKey = entryKeyValue == null ? null : entryKeyValue.toString();
        if (entryKey != null) {
            this.getPageCache().put(ENTRY_KEY, entryKey);
            return entryKey;
        }
        this.getPageCache().put(ENTRY_KEY, "scp_order");
        return "scp_order";
    }

    /**
     * 保存单据物流信息
     */
    public void saveBillInfo(DynamicObjectCollection dynamicObjectsParam, String entryEntityKey) {
        //存储单据物流信息
        Map<String, Object> logCollMap = new HashMap<>();
        //存储单据id
        Set<Long> billIdSet = new HashSet<>();
        // Merges the grid's logistics rows into the stored bills and saves them. UI rows are
        // gathered per bill id, and the bills are loaded with just their logistics fields. For
        // each bill, a UI row whose logentryid matches a stored row updates it, and any other UI
        // row is added. Stored rows that were not updated are removed before seq is renumbered.
        // Nothing is saved or reported when no bill loads.
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            String billId = dynamicObject.getString("billid");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
            if (billId != null) {
                // The bill id text must parse as a long; otherwise parseLong throws and nothing is
                // saved.
                billIdSet.add(Long.parseLong(billId));
            }
            // A bill with no UI logistics rows is left out of the map, so during the merge all of
            // its stored logistics rows are deleted.
            if (dynamicObjectCollection.size() > 0) {
                logCollMap.put(billId, dynamicObjectCollection);
            }
        }
        //加载单据数据
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> pkIdMap = new HashMap<>();
        // Loads only the bills shown in the grid, by primary key.
        pkIdMap.put("in", billIdSet);
        filterMap.put("id", pkIdMap);
        String selected = this.assembleSaveBillInfoSelectFields(entryEntityKey);
        DynamicObject[] dynamicObjects = ORMUtil.load(entryEntityKey, selected, filterMap);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Maps each stored row id to its row for the bill being merged; it is cleared after
            // each bill.
            HashMap<String, DynamicObject> dynamicObjectHashMap = new HashMap<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                //当前单据物流信息
                DynamicObjectCollection saveLogColl = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
                //界面的物流信息
                DynamicObjectCollection dyCollUILog = (DynamicObjectCollection) logCollMap.get(dynamicObject.getString("id"));
                //存储数据库中物流信息（逻辑比较，界面与数据库物流信息差异）
                ArrayList<String> dbIds = new ArrayList<>();
                //修改的行id
                ArrayList<String> modifyIds = new ArrayList<>();
                //删除的行id
                ArrayList<String> deleteIds = new ArrayList<>();
                for (DynamicObject dynamicObjectLog : saveLogColl) {
                    if (dynamicObjectLog.getString("id") != null) {
                        dbIds.add(dynamicObjectLog.getString("id"));
                        dynamicObjectHashMap.put(dynamicObjectLog.getString("id"), dynamicObjectLog);
                    }
                }
                if (dyCollUILog != null) {
                    for (DynamicObject entryRow : dyCollUILog) {
                        //物流信息id
                        String logEntryId = entryRow.getString("logentryid").trim();
                        //一样，进行修改
                        if (dbIds.contains(logEntryId)) {
                            // A matching id copies the UI values onto the stored row and marks it
                            // kept. For stored ids 11 and 12 and UI rows carrying 11 and an
                            // unknown id, row 11 is updated, one new row is added, and row 12 ends
                            // up deleted.
                            this.assembleColl(entryRow, dynamicObjectHashMap.get(logEntryId));
                            modifyIds.add(logEntryId);
                        } else {//界面物流信息id不存在物流信息中，进行增加
                            // New rows get the stored collection's row type and are filled by
                            // assembleColl before being appended.
                            DynamicObject newDynamicObject = ORMUtil.newDynamicObject(saveLogColl.getDynamicObjectType());
                            saveLogColl.add(this.assembleColl(entryRow, newDynamicObject));
                        }
                    }
                } else {
                    // Every stored row is marked for deletion when the grid shows none for this
                    // bill; the loop below adds the same ids again, which the contains-based
                    // removal tolerates.
                    deleteIds.addAll(dbIds);
                }
                //操作删除的行（不存在修改的行中）
                dbIds.forEach(dbId -> {
                    if (!modifyIds.contains(dbId)) {
                        deleteIds.add(dbId);
                    }
                });
                // Rows are removed by id after the merge; rows appended above stay unless their id
                // matches a stored id marked for deletion.
                saveLogColl.removeIf(entryLog -> deleteIds.contains(entryLog.getString("id")));
                //顺序序号
                int seq = 1;
                for (DynamicObject logRow : saveLogColl) {
                    // Renumbers seq from 1 in list order, so after the middle of three rows is
                    // removed, the remaining two get 1 and 2.
                    logRow.set("seq", seq);
                    seq++;
                }
                dynamicObject.set(LOG_ENTRY_ENTITY, saveLogColl);
                modifyIds.clear();
                deleteIds.clear();
                dynamicObjectHashMap.clear();
            }
            // All loaded bills are written in one call, after every bill has been merged.
            SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
            this.getView().showMessage(ResManager.loadKDString("物流信息保存成功。", "ScpGenericLogisticsInfoInputPlugin_7", "scm-scp-formplugin"));
            // Marks the model unchanged once the save has gone through.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 保存单据物流信息查询字段
     */
    public String assembleSaveBillInfoSelectFields(String billKey) {
        // Field list for loading the bills that will receive the edits; the base list covers the
        // fixed logistics fields. Only scp_order and the two saloutstock types also load recphone
        // and the metadata extension fields. For the other types, assembleColl finds no such
        // properties on the loaded rows and skips them.
        String selected = "id,logentryentity,logentryentity.seq,logentryentity.logsupplier,logentryentity.logbillno,logentryentity.logdate,logentryentity.logdelidate,logentryentity.lognote";
        if ("scp_saloutstock".equals(billKey) || "pur_saloutstock".equals(billKey) || "scp_order".equals(billKey)){
            //获取元数据中的扩展字段
            String metadataFields = GenericLogisticsInfoQueryUtil.getMetadataFields(billKey);
            selected = "id,logentryentity,logentryentity.seq,logentryentity.logsupplier,logentryentity.logbillno,logentryentity.logdate,logentryentity.logdelidate,logentryentity.lognote,logentryentity.recphone";
            if(StringUtils.isNotBlank(metadataFields)){
                return selected+metadataFields;
            }
        }
        return selected;
    }

    /**
     * Copies a grid logistics row onto a stored or new row by property name, and returns the
     * target so it can be appended inline. The fixed fields are set whenever the grid row has
     * them; recphone and any other property are set only when the target has that property, so
     * grid-only fields are not written. An id of 0L is skipped, leaving the target's own id in
     * place.
     */
    public DynamicObject assembleColl(DynamicObject dynamicObjectUI, DynamicObject newDynamicObject) {
        DataEntityPropertyCollection properties = dynamicObjectUI.getDataEntityType().getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            String name = entityProperty.getName();
            Object value = dynamicObjectUI.get(name);
            switch (name) {
                case "id":
                    //界面行id为0L时不赋值
                    if (value instanceof Long && (Long) value == 0L) {
                    } else {
                        newDynamicObject.set(name, value);
                    }
                    break;
                case "logsupplier":
                    newDynamicObject.set(name, value);
                    break;
                case "logbillno":
                    newDynamicObject.set(name, value);
                    break;
                case "logdate":
                    newDynamicObject.set(name, value);
                    break;
                case "logdelidate":
                    newDynamicObject.set(name, value);
                    break;
                case "lognote":
                    newDynamicObject.set(name, value);
                    break;
                case "recphone":
                    if (newDynamicObject.containsProperty(name)) {
                        newDynamicObject.set(name, value);
                    }
                    break;
                default:
                    if (newDynamicObject.containsProperty(name)) {
                        newDynamicObject.set(name, value);
                    }
            }
        }
        return newDynamicObject;
    }
}
