/*
 * Holds the download address of an all-electronic invoice's layout file; it can only be read, and
 * null means no address came back.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票版式文件地址查询结果
 */
public class AllEleQueryUrlResponseDTO {

    private String url;

    public String getUrl() {
        return url;
    }
}
