/*
 * Fetches one DJ program's details by sending the id as the id parameter of dj/program/detail.
 * HttpClientUtil.get's JsonObject is returned as is, and its IOException is passed on.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 电台服务类
 */
public class DjService {
    
    /**
     * 获取电台节目详情
     */
    public JsonObject getDjProgramDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        return HttpClientUtil.get("dj/program/detail", params);
    }
}
