/*
 * Stand-in for the tax platform's all-electronic interface, reached through the sibling module (neither is
 * available here). It answers from the platform's invoices, the store entity "taxplatform_invoice" (see
 * CheckApiService), by the request's path: the issue result of a serial number (lsh: fphm, kpzt the platform's
 * status), whether an issue request may still be revoked (cxbz "1"; a serial the platform never received may),
 * and the address of an invoice's file (pdfurl, ofdurl, xmlurl).
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryUrlDTO;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ViewUtil;

public class AllEleServiceHelper {

    private static final String[] FILE_FIELDS = {"", "ofdurl", "pdfurl", "xmlurl"};

    public static <T> AllEleResponseDTO<T> doPost(String taxNo, AllEleRequestDTO request, Class<T> dataClass) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        String path = request.getRequest_path();
        JSONObject data = null;
        if (AllEleInterfaceTypeEnum.DOWN_FILE.getRequestPath().equals(path)) {
            DynamicObject invoice = find(taxNo, "fphm", body.getString("invoiceNo"));
            String url = invoice == null ? null : invoice.getString(FILE_FIELDS[((AllEleQueryUrlDTO) request).getFileType()]);
            if (StringUtils.isBlank(url)) {
                return new AllEleResponseDTO<>(ErrorType.FAIL.getCode(), "未找到发票文件", null);
            }
            data = new JSONObject();
            data.put("url", url);
        } else {
            DynamicObject invoice = find(taxNo, "lsh", body.getString("serialNo"));
            if (AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath().equals(path) && invoice != null) {
                data = new JSONObject();
                data.put("status", invoice.getInt("kpzt"));
                data.put("invoiceNo", invoice.getString("fphm"));
            } else if (AllEleInterfaceTypeEnum.ISSUE_INVOICE_QUERY.getRequestPath().equals(path)) {
                data = new JSONObject();
                data.put("resetFlag", invoice == null || "1".equals(invoice.getString("cxbz")));
            }
        }
        T answer = data == null ? null : JSON.parseObject(data.toJSONString(), dataClass, Feature.SupportNonPublicField);
        return new AllEleResponseDTO<>(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getDescription(), answer);
    }

    /**
     * Whether the seller's account must log in to the platform first (taxplatform_account.needlogin "1"); if so
     * the login dialog is opened.
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> param) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle("taxplatform_account", "needlogin",
                new QFilter("nsrsbh", "=", param.get("salertaxno")).toArray());
        if (account != null && "1".equals(account.getString("needlogin"))) {
            ViewUtil.openDialog(plugin, param, "bdm_allele_login", "allele_login");
            return true;
        }
        return false;
    }

    private static DynamicObject find(String taxNo, String field, String value) {
        return BusinessDataServiceHelper.loadSingle("taxplatform_invoice",
                new QFilter(field, "=", value).and("xsfnsrsbh", "=", taxNo).toArray());
    }
}
