/* Replacement for the sibling base-data module's column of an excel template (not available here). */
package kd.imc.bdm.common.model;

public class FileField {

    private String fieldCode;
    private String fieldName;
    private int colIndex;
    private String defaultValue;
    private Integer maxLength;
    private Boolean gbkLength = Boolean.FALSE;
    private String regex;
    private String regexErrorMsg;
    private String containsContent;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The column, counted from 1. */
    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Boolean getGbkLength() {
        return gbkLength;
    }

    public void setGbkLength(Boolean gbkLength) {
        this.gbkLength = gbkLength;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getRegexErrorMsg() {
        return regexErrorMsg;
    }

    public void setRegexErrorMsg(String regexErrorMsg) {
        this.regexErrorMsg = regexErrorMsg;
    }

    public String getContainsContent() {
        return containsContent;
    }

    public void setContainsContent(String containsContent) {
        this.containsContent = containsContent;
    }
}
