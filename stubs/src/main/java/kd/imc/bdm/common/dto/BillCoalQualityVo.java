/*
 * Replacement for the sibling base-data module's coal quality of a bill (not available here).
 */
package kd.imc.bdm.common.dto;

/**
 * The quality of the coal a bill sells.
 */
public class BillCoalQualityVo {

    /** Calorific value per kilogram (kcal) */
    private String coalHeat;

    private String totalSulfurInDry;

    private String dryAshFreeVolatileMatter;

    public String getCoalHeat() {
        return coalHeat;
    }

    public String getTotalSulfurInDry() {
        return totalSulfurInDry;
    }

    public String getDryAshFreeVolatileMatter() {
        return dryAshFreeVolatileMatter;
    }
}
