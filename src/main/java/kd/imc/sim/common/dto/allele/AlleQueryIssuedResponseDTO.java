/*
 * Carries whether an issue request may be reset; the value defaults to false.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电开票请求查询结果：是否允许回退
 */
public class AlleQueryIssuedResponseDTO {

    private boolean resetFlag;

    public boolean isResetFlag() {
        return resetFlag;
    }
}
