/*
 * Keeps a row's production and expiry dates consistent with the material's shelf life for an
 * organization. The public entry points either take a cache built once by
 * batchLoadMaterialInvInfo, keyed by material pk, or load the one material's inventory info for
 * the org on every call. Both routes go through invInfo, which drops materials without shelf-life
 * management, and then write the derived date back onto the row. Each returns an error text for
 * the row, or an empty string when nothing is wrong or nothing applies.
 */
package kd.scm.scp.common.helper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.MaterialUtil;

/**
 * @Description 保质期管理：由生产日期算到期日期，由到期日期算生产日期
 * <p>
 * 物料库存信息的 shelflife 为保质期，shelflifeunit 为保质期单位（day/month/year）。
 */
public final class ShelfLifeDateUtil {

    private static final String INV_FIELDS = "materialid,enableshelflifemgr,shelflife,shelflifeunit";

    private ShelfLifeDateUtil() {
    }

    public static Map<Object, DynamicObject> batchLoadMaterialInvInfo(List<DynamicObject> rows, DynamicObject org) {
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // Rows without a material are skipped; if no row has one, no lookup runs and an empty
            // map comes back.
            if (row.getDynamicObject("material") != null) {
                materialIds.add((Long) row.getDynamicObject("material").getPkValue());
            }
        }
        if (materialIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return MaterialUtil.getMaterialInventoryinfo(materialIds, (Long) org.getPkValue(), INV_FIELDS);
    }

    public static String changeProduceDateWithCache(DynamicObject row, Date oldDate, Date newDate,
        Map<Object, DynamicObject> cache, int rowIndex) {
        // A null cache means no check and no change.
        return cache == null ? "" : changeProduceDate(row, newDate, invInfo(row, cache), rowIndex);
    }

    public static String changeExpiryDateWithCache(DynamicObject row, Date oldDate, Date newDate,
        Map<Object, DynamicObject> cache, int rowIndex) {
        return cache == null ? "" : changeExpiryDate(row, newDate, invInfo(row, cache), rowIndex);
    }

    public static String changeProduceDate(DynamicObject row, Date oldDate, Date newDate, DynamicObject org, int rowIndex) {
        // Without an organization nothing is checked or changed.
        return org == null ? "" : changeProduceDate(row, newDate, invInfo(row, load(row, org)), rowIndex);
    }

    public static String changeExpiryDate(DynamicObject row, Date oldDate, Date newDate, DynamicObject org, int rowIndex) {
        return org == null ? "" : changeExpiryDate(row, newDate, invInfo(row, load(row, org)), rowIndex);
    }

    /** 生产日期不能晚于当前日期，到期日期 = 生产日期 + 保质期 */
    private static String changeProduceDate(DynamicObject row, Date newDate, DynamicObject invInfo, int rowIndex) {
        if (invInfo == null || newDate == null) {
            return "";
        }
        // A future production date is rejected before duedate is written, so the row keeps its old
        // expiry date; the message numbers rows from one.
        if (newDate.after(TimeServiceHelper.now())) {
            return ResManager.loadKDString("第{0}行：生产日期不能晚于当前日期。", "ShelfLifeDateUtil_0", "scm-scp-formplugin",
                String.valueOf(rowIndex + 1));
        }
        // Example: production date 10 Jan with shelf life 3 and unit month gives duedate 10 Apr.
        row.set("duedate", addShelfLife(newDate, invInfo, 1));
        return "";
    }

    /** 到期日期不能早于生产日期，未填生产日期时 生产日期 = 到期日期 - 保质期 */
    private static String changeExpiryDate(DynamicObject row, Date newDate, DynamicObject invInfo, int rowIndex) {
        if (invInfo == null || newDate == null) {
            return "";
        }
        Date proddate = row.getDate("proddate");
        // Only a production date that is set is compared, and equal dates pass.
        if (proddate != null && newDate.before(proddate)) {
            return ResManager.loadKDString("第{0}行：到期日期不能早于生产日期。", "ShelfLifeDateUtil_1", "scm-scp-formplugin",
                String.valueOf(rowIndex + 1));
        }
        // An existing production date is never overwritten; one is derived only when blank, e.g.
        // expiry 31 Dec with shelf life 30 and unit day gives proddate 1 Dec.
        if (proddate == null) {
            row.set("proddate", addShelfLife(newDate, invInfo, -1));
        }
        return "";
    }

    /** 启用保质期管理的物料库存信息，否则为 null */
    private static DynamicObject invInfo(DynamicObject row, Map<Object, DynamicObject> cache) {
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject invInfo = material == null ? null : cache.get(material.getPkValue());
        // Returns null when the material is missing, absent from the map, or has
        // enableshelflifemgr off, and callers treat null as nothing to do.
        return invInfo != null && invInfo.getBoolean("enableshelflifemgr") ? invInfo : null;
    }

    private static Map<Object, DynamicObject> load(DynamicObject row, DynamicObject org) {
        DynamicObject material = row.getDynamicObject("material");
        return material == null ? new HashMap<>(0) : MaterialUtil.getMaterialInventoryinfo(
            Collections.singleton((Long) material.getPkValue()), (Long) org.getPkValue(), INV_FIELDS);
    }

    private static Date addShelfLife(Date date, DynamicObject invInfo, int sign) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String unit = invInfo.getString("shelflifeunit");
        // Any unit other than year or month, blank included, counts as days. sign 1 adds and -1
        // subtracts. Calendar.add keeps the day within the month, so 31 Jan plus one month gives
        // the last day of February.
        int field = "year".equals(unit) ? Calendar.YEAR : "month".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        calendar.add(field, sign * invInfo.getInt("shelflife"));
        return calendar.getTime();
    }
}
