/*
 * Holds one parsed spreadsheet data row while the sheet handler collects it. It keeps the sheet
 * type, the row number, the key built from the row's invoice fields, the batch number, the
 * per-cell maps and a validity flag. The constructor does not set the flag, so it starts false
 * until a caller sets it.
 */
package kd.imc.sim.formplugin.invoicebatch.model;

import java.util.List;
import java.util.Map;

class RowInfo {
    String sheetType;

    int rowId;

    String rowKey;

    /**
     * One map per cell that has a field config, in the order the cells arrived; each map uses the
     * keys k, v, m, i and s that the sheet handler fills.
     */
    List<Map<String,String>> cellInfoMap;

    String batchNo;

    /**
     * Defaults to false, so a new instance counts as invalid until setRight is called.
     */
    boolean right;

    public RowInfo(String sheetType, int rowId, String rowKey, String batchNo,List<Map<String,String>> cellInfoMap){
        this.sheetType=sheetType;
        this.rowId=rowId;
        this.rowKey=rowKey;
        this.cellInfoMap=cellInfoMap;
        this.batchNo=batchNo;
    }

    public String getSheetType() {
        return sheetType;
    }

    public void setSheetType(String sheetType) {
        this.sheetType = sheetType;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public List<Map<String, String>> getCellInfoMap() {
        return cellInfoMap;
    }

    public void setCellInfoMap(List<Map<String, String>> cellInfoMap) {
        this.cellInfoMap = cellInfoMap;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }
}
