/*
 * Routes bill-center requests to a per-system implementation of ExternalSystemsDataService. A
 * source system code is looked up through SimClassMappingService, which yields a fully qualified
 * class name, and that class is loaded and instantiated by reflection on every call. For code
 * "PW", the code is first extended with "-" and the first two characters of an extraction code, so
 * that one source can map to several implementations. createRequestParam builds the {systemCode,
 * paramContent} object whose paramContent shape suits the resolved class. The public dealing
 * methods then resolve the class again from that object and delegate to it, turning an
 * unresolvable class into a KDBizException.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /**
     * Resolves the implementation class for param's sysSource and copies the caller's fields into
     * a paramContent laid out the way that class reads them. Lookup failures are not returned as
     * null here; they arrive as KDBizException from getClassImplMethod.
     */
    public static JSONObject createRequestParam(JSONObject param){
        JSONObject returnObject = new JSONObject();

        String systemCode = param.getString("sysSource");
        returnObject.put("systemCode",systemCode);

        // The raw param is passed so that PW routing can read the extraction code from "ddh"
        // before it is renamed to billNo or codeNo below.
        String classImpl =  getClassImplMethod(systemCode,param);
        LOG.info("createRequestParam, classImpl:{}", classImpl);
        if(StringUtils.isEmpty(classImpl)){
            return null;
        }
        //去掉包名
        classImpl = classImpl.replace("kd.imc.sim.billcenter.sys.impl.","");

        if ("OperaDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo",param.getString("ddh"));
            paramContent.put("phoneNumber",param.getString("phoneNumber"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else if ("GalaSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("codeNo",param.getString("ddh"));
            paramContent.put("date",param.getString("date"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else if ("FuJiSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // An explicit FPHM wins; ddh is only the fallback, for example {"ddh":"123"} with no
            // FPHM yields FPHM "123".
            String fphm = param.getString("FPHM");
            if(StringUtils.isEmpty(fphm)){
                fphm = param.getString("ddh");
            }
            paramContent.put("FPHM",fphm);
            paramContent.put("SYJH",param.getString("SYJH"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else if ("HeroGourmetSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("location",param.getString("location"));
            paramContent.put("businessDate",param.getString("businessDate"));
            paramContent.put("checkNumber",param.getString("checkNumber"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else if ("CenterElectronicsDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            JSONArray billNoList = new JSONArray();
            String ddh =  param.getString("ddh");
            // Several bill numbers may share one ddh, comma-separated: "A1,B2" becomes billNoList
            // [{"billNo":"A1"},{"billNo":"B2"}], and this branch sets no opKey.
            String[] billNos  = ddh.split(",");
            for(String billNo : billNos){
                JSONObject noObject = new JSONObject();
                noObject.put("billNo",billNo);
                billNoList.add(noObject);
            }
            paramContent.put("billNoList",billNoList);
            returnObject.put("paramContent",paramContent);
        }else if ("FuShiImageDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo",param.getString("ddh"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else if ("JieShunDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // Like the CenterElectronics branch, this one sends no opKey; the other named branches
            // and the default send "APP".
            paramContent.put("billNo",param.getString("ddh"));
            returnObject.put("paramContent",paramContent);
        }else if ("NewTaxSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo",param.getString("ddh"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }else{
            LOG.info("包装其他系统的参数开始。。。");
            // Unlisted classes receive the common billNo/opKey shape.
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo",param.getString("ddh"));
            paramContent.put("opKey","APP");
            returnObject.put("paramContent",paramContent);
        }
        return returnObject;
    }


    /**
     * 根据系统编码，获取对应的处理类
     * @param paramObject
     * @return
     */
    private static ExternalSystemsDataService getExternalSystemDataServiceMethod(JSONObject paramObject) {
        // Turns an object built by createRequestParam into a fresh implementation instance, or
        // null if the class cannot be loaded or created. An empty systemCode is rejected with an
        // exception before any lookup.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if(StringUtils.isEmpty(systemCode)){
            throw new KDBizException(new ErrorCode(ErrorType.FAIL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }else{
            String classImpl ="";
            // paramContent was stored as a JSONObject, so it is read back as JSON text and parsed;
            // PW routing then finds its prefix under billNo or codeNo.
            if(StringUtils.isNotEmpty(paramContent)){
                JSONObject jsonObject = JSONObject.parseObject(paramContent);
                classImpl =  getClassImplMethod(systemCode,jsonObject);
            }else{
                // With no paramContent, PW gets no prefix here, so callers such as
                // dealUpdateOpenInvoiceStatus must put an already extended code into systemCode.
                classImpl =  getClassImplMethod(systemCode,null);
            }
            LOG.info("getExternalSystemDataServiceMethod, classImpl:{}",classImpl);

            Class<ExternalSystemsDataService> clazz;
            ExternalSystemsDataService externalSystemsDataService;
            try {
                // The class needs an accessible no-argument constructor. Any failure, including a
                // class that does not implement the interface, is logged and turned into null,
                // which every public caller reports as an unmatched system code.
                clazz = (Class<ExternalSystemsDataService>) Class.forName(classImpl);
                externalSystemsDataService = clazz.newInstance();
            }catch (Exception e){
                LOG.error("账单中心获取处理对象异常",e);
                return null;
            }
            return  externalSystemsDataService;
        }
    }

    /**
     * 根据系统编码 获取 基础资料中对应的类名称
     * @param systemCode
     * @return
     */
    private static String getClassImplMethod(String systemCode,JSONObject paramObject ) {

        // Maps a system code to the class_name of its configuration record. Only "PW" is rewritten
        // first; every other code is looked up as given.
        LOG.info("getClassImplMethod, systemCode:{}, paramObject:{}",systemCode,paramObject);

        // The first present key among ddh, codeNo and billNo supplies the prefix: code "PW" with
        // ddh "AB123" becomes "PW-AB". A null paramObject leaves "PW" unchanged.
        if("PW".equals(systemCode)) {
            if (paramObject != null) {
                String conditionParam = null;
                if (paramObject.containsKey("ddh")) {
                    conditionParam = paramObject.getString("ddh");
                } else if (paramObject.containsKey("codeNo")) {
                    conditionParam = paramObject.getString("codeNo");
                } else if(paramObject.containsKey("billNo")){
                    conditionParam = paramObject.getString("billNo");
                }

                // A present but blank value, or one shorter than two characters, aborts with a
                // localized message. The same happens when none of the three keys is present.
                if (conditionParam != null && StringUtils.isNotBlank(conditionParam) && conditionParam.length() >= 2) {
                    String param = conditionParam.substring(0, 2);
                    systemCode = systemCode+"-"+param;
                }else{
                    throw new KDBizException(ResManager.loadKDString("当前提取码的规则不正确，不能够查询相关的订单数据！","ExternalSystemDataHandler_2", "imc-sim-service", new Object[0]));
                }
            }
        }

        DynamicObject dynamicObject = SimClassMappingService.getInterfaceByCode(systemCode);
        // A missing configuration record and an empty class_name both fail with the
        // SYSTEM_TYPE_IS_ENDINFUN error code, carrying the looked-up code, PW suffix included, as
        // the argument.
        if (dynamicObject == null) {
            String errorMsg = ResManager.loadKDString("获取不到对应的系统来源配置数据！", "ExternalSystemDataHandler_1",
                    "imc-sim-service", new Object[0]);
            throw new KDBizException(
                    new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(),errorMsg), systemCode);
        } else {
            String class_name = dynamicObject.getString("class_name");
            if (StringUtils.isEmpty(class_name)) {
                throw new KDBizException(
                        new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
            } else {
                LOG.info("读取映射的实现子类名称是:{}", class_name);
            }
            return  class_name;
        }
    }


    /**
     * 获取外部系统的数据
     * @param paramObject
     * @return
     */
    @SdkDeprecated
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        //获取实现类
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        // The whole paramObject, systemCode and paramContent included, is handed to the
        // implementation's getData.
        if (externalSystemsDataService != null) {
            //执行处理
            List<BillVo> applyBillList = externalSystemsDataService.getData(paramObject);
            return applyBillList;
        }else{
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！","ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    /**
     * 更新开票状态
     * @param dynamicObject
     * @param invoiceVo
     */
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo){
        // The request carries only systemCode, taken from the record's systemsource. PW routing
        // therefore has to be resolved from the invoice before the lookup.
        JSONObject paramObject = new JSONObject();
        String systemSource = dynamicObject.getString("systemsource");
        //特殊处理 PW 系统编码
        String systemCode = dealSpecialSystemCodeMethod(systemSource,invoiceVo);
        paramObject.put("systemCode", systemCode);

        //获取实现类
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if (externalSystemsDataService != null) {
            //执行处理
            externalSystemsDataService.dealUpdateOpenInvoiceStatus(dynamicObject,invoiceVo);
            return;
        }else{
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！","ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }


    /**
     * 特殊处理 PW 系统编码（按提取码前两位区分）
     * @param systemSource
     * @param invoiceVo
     * @return
     */
    private String dealSpecialSystemCodeMethod(String systemSource,InvoiceVo invoiceVo) {
        //处理本地系统编码异常情况
        if("PW".equals(systemSource) && invoiceVo !=null && StringUtils.isNotEmpty(systemSource)){
            // The invoice batch is a comma-separated list of bill numbers, used to find the
            // original bills that hold the extraction code.
            List<String> queryNos = new ArrayList<>(8);
            String batch = invoiceVo.getBatch();
            String[] array = batch.split(",");
            for(String billNo : array){
                queryNos.add(billNo);
            }

            String value =null;
            QFilter filter1 = new QFilter("billno","in",queryNos);
            QFilter filter2 = new QFilter("systemsource","=",systemSource);
            // Only rows with the same PW source are read. Each row overwrites value, so the code
            // comes from textfield2 of the last row returned.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("sim_original_bill", "id,billno,textfield1, textfield2,textfield3", new QFilter[]{filter1, filter2});
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                //提取码
                value = dynamicObject.getString("textfield2");
            }
            LOG.info("dealSpecialSystemCodeMethod, value:{}",value);

            // textfield2 "XY999" turns "PW" into "PW-XY". With no matching rows or an empty value,
            // the code stays "PW" and is looked up unprefixed.
            if(value!=null && StringUtils.isNotEmpty(value)){
                String param = value.substring(0, 2);
                systemSource = systemSource+"-"+param;
            }
        }
        LOG.info("dealSpecialSystemCodeMethod, systemSource:{}",systemSource);
        return systemSource;
    }

    /**
     * 推送回调状态通知给前台系统
     * @param paramObject
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject paramObject){
        //获取实现类
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        // paramObject is passed through unchanged, so it must already hold the systemCode, and for
        // PW the paramContent, that resolution needs.
        if (externalSystemsDataService != null) {
            //执行处理
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
            return;
        }else{
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！","ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }

    }


    /**
     * h5二维码获取渠道参数处理
     * @param paramObject
     * @return
     */
    public String dealGetQrCodeMethod(JSONObject paramObject){
        //获取实现类
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        // The implementation's string is returned as is; only a failed class resolution raises an
        // error here.
        if (externalSystemsDataService != null) {
            //执行处理
            return externalSystemsDataService.dealGetQrCodeMethod(paramObject);
        }else{
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！","ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }


    public void dealPushApprovalResultMethod(JSONObject paramObject){
        //获取实现类
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        // Approval results use the implementation's callback-push method, so implementations serve
        // both notifications through one entry point.
        if (externalSystemsDataService != null) {
            //执行处理
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
            return;
        }else{
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码:%1$s，未匹配相关的处理业务逻辑类！","ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }



    /**
     * 反射调用不常用的功能
     * @return
     */
    public static String getUntilTestResult(String url,String reqType,Object param) {
        // Acts only when the url contains the test-service marker; a null or non-matching url
        // returns null. The url is not forwarded; only reqType and param reach the loaded class.
        if (url != null && url.indexOf("BillCenterUntilTestService")>=0) {
            try {
                Class<?> clazz = Class
                        .forName("kd.imc.sim.formplugin.common.noplugin.BillCenterUntilTestService");
                Method classMethod = clazz.getDeclaredMethod("getUntilTestResult",String.class,Object.class);
                // A new instance is created per call, and any reflection failure, including an
                // exception thrown inside the target method, yields null.
                String result = (String) classMethod.invoke(clazz.newInstance(), reqType,param);
                return result;
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException
                    | InstantiationException | IllegalAccessException e) {
                return null;
            }

        }
        return null;
    }



}
