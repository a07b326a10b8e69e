/*
 * Stand-in for the tax platform's direct-connect ("lqpt") services, reached through the sibling module (neither is
 * available here). Each request is answered from the red confirmations the platform keeps (RedConfirmPlatform):
 * an application is kept, a confirmation is confirmed or refused, the list and the detail queries read them. A
 * refusal comes back as the platform's error code and text.
 */
package kd.imc.bdm.lqpt.service;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;

/**
 * Requests to the platform's direct-connect channel.
 */
public class LqptService {

    private static final String[] HEAD_FILTERS = {"gmfmc", "gmfmc", "gmfnsrsbh", "gmfnsrsbh", "xsfmc", "xsfmc",
            "xsfnsrsbh", "xsfnsrsbh", "hzqrxxztDm", "hzqrxxztdm", "lzfpdm", "lzfpdm", "lzfphm", "lzfphm", "hzfpxxqrdbh", "hzfpxxqrdbh"};

    public LqptResponse send(Object request) {
        LqptResponse<Object> response = new LqptResponse<>();
        JSONObject body = (JSONObject) DataStore.toJsonValue(request);
        try {
            Object data;
            if (request instanceof RedConfirmBillApplyRequest) {
                data = parse(RedConfirmPlatform.toAnswer(RedConfirmPlatform.apply(body.getString("nsrsbh"), body.getString("lrfsf"), body)),
                        RedConfirmBillApplyResponse.class);
            } else if (request instanceof RedConfirmBillConfirmRequest) {
                RedConfirmPlatform.confirm(body.getString("nsrsbh"), body.getString("uuid"), body.getString("qrlx"));
                data = null;
            } else if (request instanceof RedConfirmDownloadHeadRequest) {
                data = parse(list(body), RedConfirmDownloadHeadResponse.class);
            } else if (request instanceof RedConfirmDetailRequest) {
                data = parse(RedConfirmPlatform.toAnswer(RedConfirmPlatform.find(body.getString("nsrsbh"), body.getString("uuid"))),
                        RedConfirmDetailResponse.class);
            } else {
                response.setErrcode(ErrorType.FAIL.getCode());
                response.setDescription(String.format(ResManager.loadKDString("不支持的接口：%s", "LqptService_0",
                        "imc-bdm-lqpt"), request.getClass().getSimpleName()));
                return response;
            }
            response.setErrcode(ErrorType.SUCCESS.getCode());
            response.setDescription(ErrorType.SUCCESS.getDescription());
            response.setData(data);
        } catch (KDException e) {
            response.setErrcode(e.getErrorCode().getCode());
            response.setDescription(e.getMessage());
        }
        return response;
    }

    /** One page (pageNumber from 1) of the taxpayer's confirmations that the request's filters let through. */
    private static JSONObject list(JSONObject request) {
        QFilter filter = new QFilter("1", "=", 1);
        for (int i = 0; i < HEAD_FILTERS.length; i += 2) {
            String value = request.getString(HEAD_FILTERS[i]);
            if (value != null && !value.isEmpty() && !value.equals(request.getString("nsrsbh"))) {
                filter.and(HEAD_FILTERS[i + 1], "=", value);
            }
        }
        if (request.getString("lrrqq") != null) {
            filter.and("lrrq", ">=", request.getString("lrrqq"));
        }
        if (request.getString("lrrqz") != null) {
            filter.and("lrrq", "<=", request.getString("lrrqz"));
        }
        List<DynamicObject> confirms = RedConfirmPlatform.list(request.getString("nsrsbh"), request.getString("yhjslx"), filter);
        int pageSize = request.getInteger("pageSize") == null ? confirms.size() : request.getInteger("pageSize");
        int pageNumber = request.getInteger("pageNumber") == null ? 1 : request.getInteger("pageNumber");
        JSONArray list = new JSONArray();
        list.addAll(confirms.stream().skip((long) (pageNumber - 1) * pageSize).limit(pageSize)
                .map(RedConfirmPlatform::toAnswer).collect(Collectors.toList()));
        JSONObject page = new JSONObject();
        page.put("list", list);
        page.put("pageNumber", pageNumber);
        page.put("pageSize", pageSize);
        page.put("total", confirms.size());
        return page;
    }

    private static <T> T parse(JSONObject answer, Class<T> type) {
        return JSON.parseObject(answer.toJSONString(), type, Feature.SupportNonPublicField);
    }
}
