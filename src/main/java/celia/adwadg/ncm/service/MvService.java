/*
 * Fetches MV details from mv/detail, with the id sent under mvid rather than id.
 * HttpClientUtil.get's JsonObject is returned unchanged, and its IOException is passed on.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * MV服务类
 */
public class MvService {
    
    /**
     * 获取MV详情
     */
    public JsonObject getMvDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("mvid", String.valueOf(id));
        return HttpClientUtil.get("mv/detail", params);
    }
}
