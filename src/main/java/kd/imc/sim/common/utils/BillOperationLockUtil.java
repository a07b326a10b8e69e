/*
 * Marks bills as being issued through shared cache keys of the form orgId + "!!!" + bill number,
 * checked and set under a per-organization distributed lock. getBillsLock either locks every given
 * bill or none. unOperationLook removes the keys with the same key format, and keys left behind
 * expire after LOCK_SECONDS.
 */
package kd.imc.sim.common.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.imc.bdm.common.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单的操作锁：开票处理中的单据在共享缓存中记一个键（组织id!!!单据编号），处理完后移除；
 * 单据重新推送时以此判断单据是否正在开票
 */
public class BillOperationLockUtil {

    /**
     * 锁的有效期（秒），处理异常中断时到期自动释放
     */
    private static final int LOCK_SECONDS = 600;

    /**
     * 锁定单据
     *
     * @param billNos   单据编号
     * @param isPreview 仅保存预览数据，不开票，不锁定
     * @param orgId     组织
     * @return 全部锁定成功为 true；有单据已被锁定时不锁定任何单据，返回 false
     */
    public static boolean getBillsLock(List<String> billNos, boolean isPreview, long orgId) {
        // Preview writes nothing to the cache, so there is nothing to release afterwards.
        if (isPreview) {
            return true;
        }
        // 同一组织的查锁与加锁在分布式锁内完成，并发请求不会同时看到无锁
        try (DLock dLock = DLock.create(BillOperationLockUtil.class.getName() + orgId)) {
            dLock.lock();
            for (String billNo : billNos) {
                // All bills are checked before any key is written, so returning false here leaves
                // no partial lock behind.
                if (StringUtils.isNotBlank(CacheHelper.get(orgId + "!!!" + billNo))) {
                    return false;
                }
            }
            for (String billNo : billNos) {
                // The value stored is the current user's id; any non-blank value is treated as
                // locked.
                CacheHelper.put(orgId + "!!!" + billNo, RequestContext.get().getUserId(), LOCK_SECONDS);
            }
            return true;
        }
    }

    /**
     * 释放单据的锁
     */
    public static void unOperationLook(String orgId, List<String> billNos) {
        for (String billNo : billNos) {
            // orgId arrives as a string here but as a long when locking, so it must be the same
            // decimal text, for example "100" for 100L, or the keys will not match.
            CacheHelper.remove(orgId + "!!!" + billNo);
        }
    }
}
