/*
 * Streams one worksheet through the POI SAX event interface, treating row 0 as the header and
 * checking each later cell against a per-column FileField config. Each checked cell becomes a
 * small map added to the current row. endRow turns the row into a RowInfo only when its key, built
 * from invoice code, number and e-invoice number, is non-empty. Buffered rows are written as
 * sim_import_temp records whenever a row whose number is a multiple of 200 starts, and once more
 * at endSheet; the buffer is cleared after each write. cell relies on startRow having created the
 * current row list, so the POI event order must hold.
 */
package kd.imc.sim.formplugin.invoicebatch.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.GBKUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

public class TaxInvoiceSheetHandler implements  XSSFSheetXMLHandler.SheetContentsHandler {
    /**
     * Field codes whose values are joined in this order to form the row key.
     */
    private String[] keyArray={"invoicecode","invoiceno","alletaxinvoiceno"};
    private String sheetType;
    private String batchNo;
    /**
     * Header text keyed by zero-based column index, captured from row 0.
     */
    private Map<Integer,String> head =new LinkedHashMap<>();
    /**
     * Maps a zero-based column index to its validation config; cells in columns with no entry are
     * left out of data rows.
     */
    private Map<Integer,FileField> fieldConfigMap;
    private List<RowInfo> data=new ArrayList<>(64);
    private List<Map<String,String>> currentRow;
    private String sheetName;
    /**
     * Both flags are reset by startRow; isRight turns false once any cell of the current row fails
     * a check.
     */
    boolean isHead=false;
    boolean isRight=true;
    public TaxInvoiceSheetHandler(String sheetType,String sheetName,String batchNo,Map<Integer,FileField> fieldConfigMap){
        this.sheetType=sheetType;
        this.batchNo=batchNo;
        this.fieldConfigMap=fieldConfigMap;
        this.sheetName=sheetName;
    }
    @Override
    public void startRow(int rowNum) {
        // The flush runs before the new row is handled, so for rows 1 to 450 the writes hold rows
        // 1-199, then 200-399, and rows 400-450 at endSheet.
        isHead=rowNum<1;
        if(rowNum%200==0){
            saveRow(data);
        }
        isRight=true;
        currentRow=new ArrayList<>(16);
    }

    @Override
    public void endRow(int rowNum) {
        if(!isHead ){
            String rowKey=getUintKey();
            // A row whose three key fields are all missing or shorter than three characters gets
            // an empty key and is dropped, together with any validation errors it carries.
            if(StringUtils.isEmpty(rowKey)){
                return;
            }
            RowInfo info=new RowInfo(sheetType,rowNum,rowKey,batchNo,currentRow);
            info.setRight(isRight);
            data.add(info);
        }
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment) {
        if(cellReference==null){
            return;
        }
        // For example, C7 gives index 2.
        int columnIndex=getColumnIndex(cellReference);
        if(isHead){
            head.put(columnIndex,formattedValue);
        }else{
            FileField config=fieldConfigMap.get(columnIndex);
            if(config==null){
                return;
            }
            String cellVal =formattedValue;
            StringBuilder errorMsg=new StringBuilder();
            // A blank cell takes the configured default before any check, so the default value is
            // validated too.
            if(StringUtils.isBlank(formattedValue) && StringUtils.isNotBlank(config.getDefaultValue())) {
                cellVal = config.getDefaultValue();
            }
            boolean right=true;
            if(config.getMaxLength()!=null){
                // Null becomes empty so the length can be measured; with GBK counting, GBKUtils
                // supplies the length instead of the char count.
                cellVal=cellVal==null?"":cellVal;
                int length=config.getGbkLength()?GBKUtils.getGBKLength(cellVal):cellVal.length();
                if(length>config.getMaxLength()){
                    right=false;
                    String msg=null;
                    if(config.getGbkLength()){
                        msg=String.format(ResManager.loadKDString("%1$s长度不能大于%2$s,一个汉字占两个字节","TaxInvoiceSheetHandler_17","imc-sim-service"), config.getFieldName(),config.getMaxLength());
                    }else{
                        msg=String.format(ResManager.loadKDString("%1$s长度不能大于%2$s","TaxInvoiceSheetHandler_18","imc-sim-service"), config.getFieldName(),config.getMaxLength());
                    }
                    errorMsg.append(msg);
                }
            }
            // The regex and allowed-value checks skip blank values, and each new failure is joined
            // to earlier messages with a semicolon. The regex is matched against the trimmed
            // value, but the stored value stays untrimmed.
            if(StringUtils.isNotBlank(config.getRegex()) && StringUtils.isNotBlank(cellVal)){
                if(!Pattern.matches(config.getRegex(),cellVal.trim())){
                    if(!right) {
                        errorMsg.append(';');
                    }
                    right=false;
                    errorMsg.append(StringUtils.isNotBlank(config.getRegexErrorMsg())?config.getRegexErrorMsg(): ResManager.loadKDString("数据格式错误","TaxInvoiceSheetHandler_19","imc-sim-service"));
                }
            }
            if(StringUtils.isNotBlank(config.getContainsContent()) && StringUtils.isNotBlank(cellVal)){
                // Allowed values are separated by the literal ~~~ and compared exactly, without
                // trimming.
                List<String> arr= Arrays.asList(config.getContainsContent().split("~~~"));
                if(!arr.contains(cellVal)){
                    if(!right) {
                        errorMsg.append(';');
                    }
                    right=false;
                    errorMsg.append(String.format(ResManager.loadKDString("%s内容填写错误","TaxInvoiceSheetHandler_20","imc-sim-service"),config.getFieldName()));
                }
            }
            // Cell keys are k for the field code, v for the value, m for the joined error text, i
            // for the column index and s for the status, which ends as 1 for valid or 0 for
            // invalid.
            Map<String ,String> cell=new HashMap<>(4);
            cell.put("k",config.getFieldCode());
            cell.put("v",cellVal);
            cell.put("m",errorMsg.toString());
            cell.put("i",columnIndex+"");
            cell.put("s",errorMsg.toString());
            if(!right){
                // A single failing cell marks the whole row invalid.
                isRight=false;
                cell.put("s","0");
            } else {
                cell.put("s","1");
            }
            currentRow.add(cell);
        }
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) {

    }

    @Override
    public void endSheet() {
        saveRow(this.data);
    }

    /**
     * Builds one sim_import_temp record per buffered row, with status 1 or 0 taken from the row's
     * flag and the cell list serialized to JSON in data_tag. It saves them in one call, then
     * clears the shared buffer so later flushes do not write the same rows again. An empty buffer
     * does nothing.
     */
    private  void  saveRow(List<RowInfo> data){
        if(data.size()>0){
            List<DynamicObject> list = new ArrayList<>(data.size());
            for (RowInfo info:data){
               DynamicObject obj= BusinessDataServiceHelper.newDynamicObject("sim_import_temp");
               obj.set("batchno",batchNo);
               obj.set("datatype",sheetType);
               obj.set("rowkey",info.getRowKey());
               obj.set("rowid",info.getRowId());
               obj.set("status","1");
               obj.set("errormsg","");
               obj.set("sheetname",sheetName);
               obj.set("createtime",new Date());
               if(!info.isRight()){
                   obj.set("status","0");
               }
               obj.set("data_tag", SerializationUtils.toJsonString(info.getCellInfoMap()));
               list.add(obj);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            data.clear();
        }
    }
    /**
     * Scans every cell of the current row for each key field; a later match overwrites an earlier
     * one. For example, invoicecode 044001 and invoiceno 12345678 with no e-invoice number give
     * 04400112345678.
     */
    private String getUintKey(){
        String[] valArray=new String[keyArray.length];
        for (Map<String,String> map:this.currentRow){
            for(int i=0; i<keyArray.length;i++){
                String val=getInvoiceKeyValue(map,keyArray[i]);
                if(val!=null){
                    valArray[i]=val;
                }
            }
        }
        return StringUtils.trimToEmpty(valArray[0])+StringUtils.trimToEmpty(valArray[1])+StringUtils.trimToEmpty(valArray[2]);
    }
    /**
     * Returns null when the cell belongs to another field, so the caller keeps any value it found
     * earlier. Otherwise it returns an empty string for a null value or one under three
     * characters, measured before trimming.
     */
    private String getInvoiceKeyValue(Map<String,String> map,String datakey){
        String k=map.get("k");
        if(datakey.equals(k)){
            String val=map.get("v");
            if(val==null){
                return "";
            }
           if(val.length()<3) return "";
            return val.trim();
        }
        return null;
    }
    /**
     * Reads the letters as a bijective base-26 number and subtracts one. For AB: B gives 2*1 and A
     * gives 1*26, so 28 minus 1 is index 27. Only uppercase letters are handled.
     */
    private  int getColumnIndex (String cellReference){
        String colStr= getColumnNo(cellReference);
        int result = 0;
        int length = colStr.length();
        for(int i=0; i<length; i++){
            char ch = colStr.charAt(length - i - 1);
            int num = (int)(ch - 'A' + 1) ;
            num *= Math.pow(26, i);
            result += num;
        }
        return result-1;
    }
    private  String getColumnNo(String cellReference){
        // Removes all digits, leaving the column letters, so AB12 becomes AB.
        String colStr = cellReference.replaceAll("[0-9]","");
        return colStr;
    }
}
