/* Stand-in for the host platform's import row: the row's data and the Excel row where it starts. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private JSONObject data;
    private int startIndex;

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
