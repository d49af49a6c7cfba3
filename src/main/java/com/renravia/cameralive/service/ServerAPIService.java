/*
 * Runs each server call as an ApiTask on a shared daemon pool. The request becomes a field map,
 * gets the session fields, is encoded as a form or multipart body and is sent by ApiExcutor, whose
 * CookieManager carries cookies between calls of this instance. The JSON reply is parsed into the
 * requested type and handed to the callback on the worker thread. A NoLogin reply triggers one
 * login with the stored account and, if that succeeds, one retry. setAccount has to come before
 * login, and login's success stores the validcode that later requests carry.
 */
package com.renravia.cameralive.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.renravia.cameralive.service.model.server.LoginRequest;
import com.renravia.cameralive.service.model.server.LoginResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.RequestEntity;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 业务服务器API服务
 *
 * Protocol: a call is an HTTP POST to api.getApiUrl(serviceCode). A RequestEntity goes as form
 * fields (application/x-www-form-urlencoded), one for each non-null instance field of the bean,
 * named as the field; a Map goes as multipart/form-data, byte[] values as file parts. The session,
 * userCode and validcode, is added to every request whose bean does not carry it. Cookies are kept
 * between the calls of one service. The reply is JSON, read by gson into the asked class; its
 * "result" is a Const.ServiceResult ordinal and "resultMsg" a text.
 */
public class ServerAPIService {

    /**
     * Ten seconds to connect and thirty to read, applied to each HTTP connection.
     */
    static final int ConnectTimeoutMs = 10000;
    static final int ReadTimeoutMs = 30000;

    /**
     * A cached pool gives each concurrent call its own thread, so a slow call doesn't hold up the
     * others. Daemon threads don't keep the process alive.
     */
    static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ServerAPIService");
            t.setDaemon(true);
            return t;
        }
    });

    protected IServerAPI api;
    protected String userCode;
    protected String userPasswd;
    protected String validcode;
    protected ApiExcutor apiExcutor = new ApiExcutor();

    IOnNotifyCallback notifyCallback;
    /**
     * One cookie store per service instance; it is filled from every response's headers and read
     * for every request to the same URI.
     */
    final CookieManager cookies = new CookieManager();

    public ServerAPIService(IServerAPI api) {
        this.api = api;
    }

    public String getUserCode() {
        return userCode;
    }

    /**
     * Only stores the account. It takes effect at the next login, including the automatic one
     * after a NoLogin reply.
     */
    public void setAccount(Context context, String userCode, String userPasswd) {
        this.userCode = userCode;
        this.userPasswd = userPasswd;
    }

    public void setNotifyCallback(IOnNotifyCallback callback) {
        this.notifyCallback = callback;
    }

    /**
     * 在主线程上通知
     */
    protected void sendNotify(final String name, final boolean value) {
        // Read once into a local, so clearing the field before the post runs can't lead to a null
        // call.
        final IOnNotifyCallback callback = notifyCallback;
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNotify(name, value);
            }
        });
    }

    /**
     * 用当前账号登录，取得会话
     */
    public void login(final ServerAPICallback<LoginResponse> cb) {
        LoginRequest request = new LoginRequest();
        request.setUserCode(userCode);
        request.setUserPasswd(userPasswd);
        invokeService(ServerAPI.Service.login.toString(), request, LoginResponse.class,
                new ServerAPICallback<LoginResponse>() {
                    @Override
                    public void complete(LoginResponse result, CallbackStatus status, String msg) {
                        // The validcode is replaced only on success; a failed login keeps the
                        // previous one.
                        if (result != null && result.getResult() == Const.ServiceResult.Succed.ordinal())
                            validcode = result.getValidcode();
                        if (cb != null)
                            cb.complete(result, status, msg);
                    }
                });
    }

    public <T extends ResponseEntity> void invokeService(String serviceCode, RequestEntity request,
            Class<T> type, ServerAPICallback<T> callback) {
        invoke(serviceCode, request, type, callback, true);
    }

    public <T extends ResponseEntity> void invokeService(String serviceCode, Map<String, Object> params,
            Class<T> type, ServerAPICallback<T> callback) {
        invoke(serviceCode, params, type, callback, true);
    }

    <T extends ResponseEntity> void invoke(final String serviceCode, final Object request, final Class<T> type,
            final ServerAPICallback<T> callback, final boolean mayRelogin) {
        new ApiTask() {
            @Override
            public void run() {
                T result;
                try {
                    // A Map request is always sent as multipart, even with no byte[] values; any
                    // other object is read by reflection into a URL-encoded form.
                    byte[] reply = request instanceof Map
                            ? apiExcutor.send(serviceCode, multipart(withSession(toMap((Map<?, ?>) request))))
                            : apiExcutor.send(serviceCode, form(withSession(fieldsOf(request))));
                    result = new Gson().fromJson(new String(reply, "UTF-8"), type);
                    // An empty body makes gson return null. Throwing here sends that case down the
                    // same ErrorWithMsg path as network and parse failures.
                    if (result == null)
                        throw new IOException("empty reply from " + serviceCode);
                } catch (Exception e) {
                    // On any failure the callback gets a null result and the exception's message.
                    complete(callback, null, ServerAPICallback.CallbackStatus.ErrorWithMsg, e.getMessage());
                    return;
                }
                // Relogin happens at most once per call: the retry passes mayRelogin false, and a
                // NoLogin from the login service itself is returned as it is. Example: a call gets
                // NoLogin, login succeeds, and the call is sent again. A second NoLogin then
                // reaches the callback with status Success.
                if (result.getResult() == Const.ServiceResult.NoLogin.ordinal() && mayRelogin
                        && !ServerAPI.Service.login.toString().equals(serviceCode)) {
                    final T noLogin = result;
                    login(new ServerAPICallback<LoginResponse>() {
                        @Override
                        public void complete(LoginResponse login, CallbackStatus status, String msg) {
                            if (login != null && login.getResult() == Const.ServiceResult.Succed.ordinal())
                                invoke(serviceCode, request, type, callback, false);
                            else
                                ServerAPIService.complete(callback, noLogin, CallbackStatus.LoginFailed, noLogin.getResultMsg());
                        }
                    });
                    return;
                }
                // After the logout notice is posted, LoginOffline still goes to the callback as
                // Success.
                if (result.getResult() == Const.ServiceResult.LoginOffline.ordinal())
                    sendNotify("logout", true);
                complete(callback, result, ServerAPICallback.CallbackStatus.Success, result.getResultMsg());
            }
        };
    }

    static <T> void complete(ServerAPICallback<T> callback, T result, ServerAPICallback.CallbackStatus status, String msg) {
        if (callback != null)
            callback.complete(result, status, msg);
    }

    /**
     * Keys already in the map win, so a bean with its own userCode keeps it. A null session value
     * is left out; before the first successful login there is no validcode.
     */
    Map<String, Object> withSession(Map<String, Object> params) {
        if (!params.containsKey("userCode") && userCode != null)
            params.put("userCode", userCode);
        if (!params.containsKey("validcode") && validcode != null)
            params.put("validcode", validcode);
        return params;
    }

    /**
     * Drops null values and turns keys into strings. LinkedHashMap keeps the caller's iteration
     * order for the body.
     */
    static Map<String, Object> toMap(Map<?, ?> params) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> e : params.entrySet())
            if (e.getValue() != null)
                map.put(String.valueOf(e.getKey()), e.getValue());
        return map;
    }

    /**
     * Walks up from the bean's class, stopping before Object, so inherited fields are sent too.
     * When a subclass field and a superclass field share a name, the subclass one is kept, because
     * the first name seen wins. Static, synthetic and null fields are skipped.
     */
    static Map<String, Object> fieldsOf(Object bean) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || map.containsKey(f.getName()))
                    continue;
                f.setAccessible(true);
                Object value = f.get(bean);
                if (value != null)
                    map.put(f.getName(), value);
            }
        }
        return map;
    }

    /**
     * Simple values go as their toString, so 12 is sent as 12 and true as true. Anything else,
     * such as a list or a nested bean, is sent as its JSON.
     */
    static String text(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum)
            return value.toString();
        return new Gson().toJson(value);
    }

    static Body form(Map<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Pairs are joined with & in map order, each key and value URL-encoded as UTF-8; a
            // value "a b" is sent as a+b.
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(text(e.getValue()), "UTF-8"));
        }
        return new Body("application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes("UTF-8"));
    }

    static Body multipart(Map<String, Object> params) throws IOException {
        String boundary = "----ServerAPIService" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            // A byte[] becomes a file part whose name and filename are both its key, holding the
            // raw bytes; every other value becomes a text part.
            if (e.getValue() instanceof byte[]) {
                out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + e.getKey()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                out.write((byte[]) e.getValue());
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
                out.write(text(e.getValue()).getBytes("UTF-8"));
            }
            // Each part ends with CRLF, and the body closes with the boundary followed by two
            // dashes, as multipart/form-data requires.
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return new Body("multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    static class Body {
        final String contentType;
        final byte[] data;

        Body(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /**
     * 发送HTTP请求，保存Cookie
     */
    protected class ApiExcutor {
        /**
         * GET 接口地址，返回原始数据
         */
        public byte[] invoke(String serviceCode) throws IOException {
            // A null body leaves the connection at HttpURLConnection's default GET, carrying only
            // cookies.
            return send(serviceCode, null);
        }

        byte[] send(String serviceCode, Body body) throws IOException {
            URL url = new URL(api.getApiUrl(serviceCode));
            URI uri;
            try {
                // The URI is the CookieManager key; a URL that can't be converted fails the call
                // as an IOException.
                uri = url.toURI();
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(ConnectTimeoutMs);
                conn.setReadTimeout(ReadTimeoutMs);
                // Adds the cookies stored for this URI as request headers before anything is
                // written.
                for (Map.Entry<String, List<String>> h : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet())
                    for (String v : h.getValue())
                        conn.addRequestProperty(h.getKey(), v);
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", body.contentType);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.data);
                    os.close();
                }
                // getResponseCode sends the request and reads the status. Cookies are stored
                // before the status check, so an error reply's cookies are kept as well.
                int code = conn.getResponseCode();
                cookies.put(uri, conn.getHeaderFields());
                // Only 200 counts as success. Any other status, including other 2xx codes, ends
                // the call as an IOException and so reaches the callback as ErrorWithMsg.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " from " + url);
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                in.close();
                return out.toByteArray();
            } finally {
                // Runs on every path, after success or any exception.
                conn.disconnect();
            }
        }
    }

    /**
     * 后台任务：创建即在工作线程上执行
     */
    public abstract class ApiTask implements Runnable {
        /**
         * Submitting from the constructor means creating an ApiTask is all it takes to run it on
         * the pool.
         */
        public ApiTask() {
            worker.execute(this);
        }
    }

    public interface ServerAPICallback<T> {
        void complete(T data, CallbackStatus status, String msg);

        /**
         * Success means only that a reply was parsed, and callers still check its result code.
         * ErrorWithMsg covers transport and parse errors; LoginFailed comes only from a failed
         * relogin.
         */
        enum CallbackStatus {
            Success, ErrorWithMsg, LoginFailed
        }
    }

    public interface IOnNotifyCallback {
        void onNotify(String name, Object value);
    }
}
