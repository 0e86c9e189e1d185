/*
 * Sends GET and POST requests to the API endpoint set in ModConfig and parses each response body
 * as a JSON object. One shared CloseableHttpClient with the configured connect and read timeouts
 * is built when the class loads and can be replaced by init. get and post build the URL with
 * buildUrl and pass the request to executeRequest, which rebuilds the client when it is missing or
 * its connection pool has been shut down, and retries failed I/O with growing pauses. close shuts
 * the client down without clearing the field, so the next request goes through the rebuild path.
 */
package celia.adwadg.ncm.util;

import celia.adwadg.ncm.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 客户端工具类，使用 Apache HttpClient 实现
 * 提供了通用的 HTTP 请求方法和错误处理机制
 */
public class HttpClientUtil {
    private static final Gson GSON = new Gson();
    /**
     * Not final because init swaps in a new client; all callers share the current one.
     */
    private static CloseableHttpClient httpClient;

    static {
        // Timeouts are read once here; later config changes apply only when init builds a new
        // client.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(ModConfig.CONNECT_TIMEOUT.get())
                .setSocketTimeout(ModConfig.READ_TIMEOUT.get())
                .build();

        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * 发送 GET 请求并返回 JSON 响应
     *
     * @param path   API 路径
     * @param params 查询参数
     * @return JSON 响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject get(String path, Map<String, String> params) throws IOException {
        // Example: path "song/url" with params {id: "1"} gives the endpoint, "/", then
        // "song/url?id=1".
        String url = buildUrl(path, params);
        HttpGet request = new HttpGet(url);
        return executeRequest(request);
    }

    /**
     * 发送 POST 请求并返回 JSON 响应
     *
     * @param path   API 路径
     * @param params 查询参数
     * @param data   要发送的 JSON 数据
     * @return JSON 响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject post(String path, Map<String, String> params, Object data) throws IOException {
        String url = buildUrl(path, params);
        HttpPost request = new HttpPost(url);

        // With null data the POST is sent with no body and no Content-Type header.
        if (data != null) {
            // Gson serializes the object, so a String argument is sent as a quoted JSON string
            // literal.
            String json = GSON.toJson(data);
            request.setEntity(new StringEntity(json, "UTF-8"));
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
        }

        return executeRequest(request);
    }

    /**
     * 构建完整的 URL（包含查询参数）
     *
     * @param path   API 路径
     * @param params 查询参数
     * @return 完整的 URL
     */
    private static String buildUrl(String path, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder(ModConfig.API_ENDPOINT.get());
        // A slash is added only when neither the endpoint ends with one nor the path starts with
        // one.
        if (!ModConfig.API_ENDPOINT.get().endsWith("/") && !path.startsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append(path);

        if (params != null && !params.isEmpty()) {
            urlBuilder.append("?");
            // Only values are URL-encoded as UTF-8; keys are appended as given.
            params.forEach((key, value) -> urlBuilder.append(key).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append("&"));
            // Drops the trailing "&"; for {a: 1, b: 2} the text "?a=1&b=2&" becomes "?a=1&b=2".
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }

        return urlBuilder.toString();
    }

    /**
     * 执行 HTTP 请求并返回 JSON 响应，带重试机制
     *
     * @param request HTTP 请求
     * @return JSON 响应
     * @throws IOException 如果请求失败
     */
    private static JsonObject executeRequest(HttpRequestBase request) throws IOException {
        int retries = 0;
        // With retry disabled the limit is 0, so each request gets a single attempt.
        int maxRetries = ModConfig.ENABLE_RETRY.get() ? ModConfig.MAX_RETRIES.get() : 0;

        while (true) {
            try {
                if (httpClient == null) {
                    init();
                }
                
                System.out.println("Making API request to: " + request.getURI());
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // The body is decoded as UTF-8 and parsed whatever the HTTP status code; an
                    // empty body yields null.
                    String result = EntityUtils.toString(entity, "UTF-8");
                    System.out.println("API response: " + result);
                    return GSON.fromJson(result, JsonObject.class);
                }

                // A response without an entity yields an empty object rather than null.
                return new JsonObject();
            } catch (IllegalStateException e) {
                // A closed pool is rebuilt and retried at once without a pause; the same counter
                // is shared with the I/O branch below.
                if (e.getMessage().contains("Connection pool shut down")) {
                    System.out.println("HTTP连接池已关闭，重新初始化...");
                    init();
                    retries++;
                    if (retries > maxRetries) {
                        throw new IOException("HTTP请求失败，重试次数超过限制", e);
                    }
                } else {
                    // Any other IllegalStateException is wrapped and not retried.
                    throw new IOException("HTTP请求失败", e);
                }
            } catch (IOException e) {
                // Example: with 3 retries the pauses are 1 s, 2 s and 3 s, and the fourth failure
                // is rethrown unchanged.
                if (retries >= maxRetries) {
                    throw e;
                }
                retries++;
                try {
                    Thread.sleep(1000 * retries);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before giving up, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Request interrupted", e);
                }
            }
        }
    }

    /**
     * 关闭 HTTP 客户端
     *
     * @throws IOException 如果关闭失败
     */
    public static void close() throws IOException {
        if (httpClient != null) {
            // The field stays set after closing; executeRequest relies on the pool-shutdown error
            // to trigger a rebuild.
            httpClient.close();
        }
    }

    /**
     * 初始化 HTTP 客户端
     */
    public static void init() {
        // 确保之前的客户端已关闭
        try {
            // Errors while closing the old client are only logged, so a new client is still built.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    System.out.println("关闭旧HTTP客户端时出错: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("清理旧HTTP客户端时出错: " + e.getMessage());
        }
        
        // Reads the timeouts again, so this picks up current config values.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(ModConfig.CONNECT_TIMEOUT.get())
                .setSocketTimeout(ModConfig.READ_TIMEOUT.get())
                .build();

        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .build();
                
        System.out.println("HTTP客户端已重新初始化");
    }
}
