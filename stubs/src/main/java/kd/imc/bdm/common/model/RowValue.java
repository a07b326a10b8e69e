/* Replacement for the sibling base-data module's row of an imported sheet (not available here). */
package kd.imc.bdm.common.model;

import java.util.ArrayList;
import java.util.List;

public class RowValue {

    private int rowIndex;
    private String sheetName;
    private boolean right = true;
    private List<CellValue> cellList = new ArrayList<>();

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public List<CellValue> getCellList() {
        return cellList;
    }

    public void setCellList(List<CellValue> cellList) {
        this.cellList = cellList;
    }
}
