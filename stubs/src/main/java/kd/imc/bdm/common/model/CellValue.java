/* Replacement for the sibling base-data module's cell of an imported sheet (not available here). */
package kd.imc.bdm.common.model;

public class CellValue {

    private final int rowIndex;
    private final int cellIndex;
    private final String fieldValue;
    private String fieldCode;
    private String fieldName;

    public CellValue(int rowIndex, int cellIndex, String fieldValue) {
        this.rowIndex = rowIndex;
        this.cellIndex = cellIndex;
        this.fieldValue = fieldValue;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
