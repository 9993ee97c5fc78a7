/*
 * Decides whether the joint data channel that applies to a set of bills is of a given type.
 * Channel ids written on entry rows take precedence: if any exist, the answer is whether at least
 * one of them has that type. Otherwise the check falls back to the default channel of a bill's
 * org, and then to a default channel with no org.
 */
package kd.scm.scp.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 对接数据通道
 */
public final class ScpJointChannelHelper {

    /** 对接数据通道：channeltype 通道类型，org 适用组织（空为全局），isdefault 是否默认 */
    private static final String CHANNEL = "scp_jointchannel";

    private ScpJointChannelHelper() {
    }

    /**
     * 单据适用的对接通道是否为指定类型：分录有通道时取分录的通道，否则取组织的默认通道，再取全局默认通道
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String channelType) {
        Set<Long> channelIds = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObject("org") != null) {
                orgIds.add((Long) bill.getDynamicObject("org").getPkValue());
            }
            if (!bill.containsProperty("materialentry")) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // Blank channel ids are ignored. A non-blank value must parse as a long, or the
                // call throws.
                if (!row.getString("jointdatachannelid").trim().isEmpty()) {
                    channelIds.add(Long.valueOf(row.getString("jointdatachannelid").trim()));
                }
            }
        }
        // One matching channel among all the collected ids is enough, even if the other ids point
        // to channels of a different type.
        if (!channelIds.isEmpty()) {
            return QueryServiceHelper.exists(CHANNEL,
                new QFilter[] {new QFilter("id", "in", channelIds), new QFilter("channeltype", "=", channelType)});
        }
        String orgType = null;
        String globalType = null;
        for (DynamicObject channel : QueryServiceHelper.query(CHANNEL, "channeltype,org.id org",
            new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)})) {
            // When several of the bills' orgs each have a default channel, the last one seen wins.
            // An org of 0 marks the global default.
            if (orgIds.contains(channel.getLong("org"))) {
                orgType = channel.getString("channeltype");
            } else if (channel.getLong("org") == 0L) {
                globalType = channel.getString("channeltype");
            }
        }
        // If there is neither an org default nor a global default, the comparison is against null
        // and the result is false.
        return channelType.equals(orgType != null ? orgType : globalType);
    }
}
