/* Replacement for the sibling base-data module's file-address request of the tax platform (not available here). */
package kd.imc.bdm.common.dto.allele;

public class AllEleQueryUrlDTO extends AllEleRequestDTO {

    private String invoiceDate;
    private String invoiceNo;
    private int fileType;
    private int fpdkType;
    private String serialNo;

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFpdkType(int fpdkType) {
        this.fpdkType = fpdkType;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
