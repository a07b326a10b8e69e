/*
 * Carries the result of an asynchronous all-electronic invoice issue: invoice identifiers, issue
 * date, file addresses, the tax bureau serial number, the drawer and the credit volumes. There are
 * only getters and no constructor that takes values, so every field stays null unless it is
 * written by reflection.
 */
package kd.imc.sim.common.dto.allele.issue;

/**
 * 数电异步开票结果：发票代码号码、开票日期、文件地址、税局流水号、开票人和授信额度
 */
public class AllEleIssueResponseDTO {

    private String invoiceCode;
    private String invoiceNo;
    private String invoiceDate;
    private String etaxInvoiceNo;
    private String ofdUrl;
    private String xmlUrl;
    private String pdfUrl;
    private String snapshotUrl;
    private String govSerialNo;
    private String drawer;
    /**
     * Both volumes are kept as strings, so any arithmetic on them needs parsing first.
     */
    private String availableVolume;
    private String totalVolume;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public String getGovSerialNo() {
        return govSerialNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getAvailableVolume() {
        return availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }
}
