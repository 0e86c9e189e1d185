/*
 * Fetches a user's details from user/detail, with the id sent under uid. HttpClientUtil.get's
 * JsonObject is returned unchanged, and its IOException is passed on.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户服务类
 */
public class UserService {
    
    /**
     * 获取用户详情
     */
    public JsonObject getUserDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(id));
        return HttpClientUtil.get("user/detail", params);
    }
}
