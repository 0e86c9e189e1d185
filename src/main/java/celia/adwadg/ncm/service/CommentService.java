/*
 * Fetches the comments on one song by putting the song id into an id parameter for the
 * comment/music endpoint. HttpClientUtil.get's JsonObject is returned unchanged, and its
 * IOException is passed on.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 评论服务类
 */
public class CommentService {
    
    /**
     * 获取歌曲评论
     */
    public JsonObject getMusicComments(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        return HttpClientUtil.get("comment/music", params);
    }
}
