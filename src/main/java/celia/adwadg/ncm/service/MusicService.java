/*
 * Builds a query map for each of six read-only endpoints and hands it to HttpClientUtil.get,
 * returning the JsonObject and letting IOException propagate. Numeric arguments are sent as
 * decimal strings. Every lookup sends a single id under id, except getSongDetail, which uses ids.
 * search sends keywords together with the paging and type values.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 音乐服务类，提供搜索、歌曲详情、歌词、歌单、专辑与歌手等功能
 */
public class MusicService {
    
    /**
     * 搜索(type: 1 单曲)
     */
    public JsonObject search(String keywords, int limit, int offset, int type) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("keywords", keywords);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        // type is forwarded unchecked; DebugService's testSongSearch always passes 1.
        params.put("type", String.valueOf(type));
        return HttpClientUtil.get("cloudsearch", params);
    }
    
    /**
     * 获取歌曲详情
     */
    public JsonObject getSongDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Only one id is sent, even though API_EXAMPLES in DebugService notes that ids accepts a
        // comma-separated list.
        params.put("ids", String.valueOf(id));
        return HttpClientUtil.get("song/detail", params);
    }
    
    /**
     * 获取歌词(含逐字歌词)
     */
    public JsonObject getLyric(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        // DebugService lists this endpoint's response fields as lrc.lyric and yrc.lyric.
        return HttpClientUtil.get("lyric/new", params);
    }
    
    /**
     * 获取歌单详情
     */
    public JsonObject getPlaylistDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        return HttpClientUtil.get("playlist/detail", params);
    }
    
    /**
     * 获取专辑内容
     */
    public JsonObject getAlbum(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        return HttpClientUtil.get("album", params);
    }
    
    /**
     * 获取歌手单曲
     */
    public JsonObject getArtist(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        return HttpClientUtil.get("artists", params);
    }
}
