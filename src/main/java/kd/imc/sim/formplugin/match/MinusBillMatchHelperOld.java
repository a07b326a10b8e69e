/*
 * Provides a minus-bill matcher whose match method accepts a MinusBillDTO and does nothing.
 */
package kd.imc.sim.formplugin.match;

import kd.imc.sim.common.dto.minusbill.MinusBillDTO;

/**
 * 老的负数票匹配逻辑，已弃用，不做任何处理
 */
@Deprecated
public class MinusBillMatchHelperOld extends AbstractMinusBillMatchHelper {

    @Override
    public void match(MinusBillDTO billDTO) {
    }

}
