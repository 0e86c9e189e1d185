/*
 * Wraps account endpoints of the music API as thin calls to HttpClientUtil. Each method packs its
 * arguments into a HashMap under fixed parameter names. It then issues a GET or POST to a relative
 * endpoint path and returns the JsonObject it gets back unchanged. The class has no fields, and
 * IOException from HttpClientUtil propagates to the caller untouched. Methods without arguments
 * pass null instead of a parameter map.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证服务类，提供用户登录、注册、验证等功能
 */
public class AuthService {
    
    /**
     * 手机号登录
     */
    public JsonObject phoneLogin(String phone, String password) throws IOException {
        // HashMap accepts null values, so a null phone or password goes into the map unchecked and
        // reaches HttpClientUtil as is.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        // Sent by POST with a null third argument, like emailLogin, logout, register and
        // activateProfile; the lookup and check calls use get.
        return HttpClientUtil.post("login/cellphone", params, null);
    }
    
    /**
     * 邮箱登录
     */
    public JsonObject emailLogin(String email, String password) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // Same parameter layout as phoneLogin, but keyed by email and sent to the plain login
        // path.
        return HttpClientUtil.post("login", params, null);
    }
    
    /**
     * 二维码登录 - 获取二维码key
     */
    public JsonObject qrCodeLogin() throws IOException {
        // Sends no parameters; checkQrCodeStatus is the separate call that takes a key string
        // afterwards.
        return HttpClientUtil.get("login/qr/key", null);
    }
    
    /**
     * 检查二维码登录状态
     */
    public JsonObject checkQrCodeStatus(String key) throws IOException {
        // The key is forwarded without validation, and each call makes a single request, so
        // repeated checking is left to the caller.
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        return HttpClientUtil.get("login/qr/check", params);
    }
    
    /**
     * 获取用户登录状态
     */
    public JsonObject getLoginStatus() throws IOException {
        return HttpClientUtil.get("login/status", null);
    }
    
    /**
     * 退出登录
     */
    public JsonObject logout() throws IOException {
        // Both the parameter map and the third argument are null.
        return HttpClientUtil.post("logout", null, null);
    }
    
    /**
     * 刷新登录状态
     */
    public JsonObject refreshLogin() throws IOException {
        return HttpClientUtil.get("login/refresh", null);
    }
    
    /**
     * 发送手机验证码
     */
    public JsonObject sendCaptcha(String phone) throws IOException {
        // Sent by GET with the phone as the only parameter.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        return HttpClientUtil.get("captcha/sent", params);
    }
    
    /**
     * 校验验证码
     */
    public JsonObject verifyCaptcha(String phone, String captcha) throws IOException {
        // The result is returned as received, so the caller must inspect the JsonObject to learn
        // the outcome.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("captcha", captcha);
        return HttpClientUtil.get("captcha/verify", params);
    }
    
    /**
     * 注册用户
     */
    public JsonObject register(String phone, String password, String captcha, String nickname) throws IOException {
        // All four values go in one POST; any null among them stays in the map as a null value.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("captcha", captcha);
        params.put("nickname", nickname);
        return HttpClientUtil.post("register/cellphone", params, null);
    }
    
    /**
     * 检查手机号是否已注册
     */
    public JsonObject checkPhoneExists(String phone) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        return HttpClientUtil.get("cellphone/existence/check", params);
    }
    
    /**
     * 初始化用户资料(设置昵称)
     */
    public JsonObject activateProfile(String nickname) throws IOException {
        // Only nickname is sent, by POST, with no user identifier among the parameters.
        Map<String, String> params = new HashMap<>();
        params.put("nickname", nickname);
        return HttpClientUtil.post("activate/init/profile", params, null);
    }
}
