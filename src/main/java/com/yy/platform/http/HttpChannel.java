/*
 * Sends login requests over HTTP on the network thread and reports each outcome on the main
 * thread. send checks the request and works out how many attempts to make, then loops over
 * sendRequest. sendRequest builds the URL, writes the body, checks the status code and reads the
 * reply. Each attempt adds a YYLoginStatus to the list that its send created, and that list goes
 * to whichever callback ends the send. sendRequest and close share the conn field, and the start
 * time of an attempt passes from send to sendRequest through the start field.
 */
package com.yy.platform.http;

import android.app.Application;
import android.text.TextUtils;

import com.yy.platform.base.Callback;
import com.yy.platform.base.ChannelType;
import com.yy.platform.base.IBaseLog;
import com.yy.platform.base.IYYLoginLiteChannel;
import com.yy.platform.base.LogProxy;
import com.yy.platform.base.Response;
import com.yy.platform.base.ThreadManager;
import com.yy.platform.base.YYLoginStatus;
import com.yy.platform.base.error.HttpError;
import com.yy.platform.base.request.HttpRequest;
import com.yy.platform.base.request.Request;
import com.yy.platform.base.request.Retry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HttpChannel implements IYYLoginLiteChannel {

    /**
     * Incremented once per attempt in sendRequest and stamped on that attempt's error or response,
     * so retries of one send carry different ids.
     */
    private int requestId = 0;
    private Application application;
    //正式的请求域名
    private static final String HTTP_URL = "https://login-service.example";
    //测试地址
    private String testUrl;
    //日志代理
    private LogProxy proxy;
    //链接
    private HttpURLConnection conn;
    //开始时间
    private long start;

    /**
     * A non-empty testUrl replaces the official base URL for this instance, unless an explicit
     * choice made through InitHttp overrides it.
     */
    public HttpChannel(Application application,String testUrl,IBaseLog log){
        this.application = application;
        this.testUrl = testUrl;
        proxy = new LogProxy(log);
    }

    /**
     * Nothing is set up here; the constructor already holds everything the channel needs.
     */
    @Override
    public void init() {

    }

    /**
     * 发送请求
     * 1、判断传入的请求和回调是否为空
     * 2、新建本次发送的状态列表
     * 3、开启线程
     *    1）获取重试设置，重试次数
     *    2）执行请求获取结果
     *    3）判断是否重试或者请求失败
     * @param request 请求的数据
     * @param callback 回调
     * @return 0 已发送，-1 参数为空
     */
    @Override
    public int send(final Request request,final Callback callback) {

        // Returns -1 without queuing any work, so the callback is never called for these inputs.
        if(request == null || callback == null
             || request.getHttpRequest() == null){
            proxy.i(InitHttp.getTag(),"request or callback maybe is null");
            return  -1;
        }

        // Each send has its own status list, handed to its callbacks, so a send issued while
        // another is running does not touch that one's statuses.
        //请求状态列表
        final List<YYLoginStatus> statuses = new LinkedList<YYLoginStatus>();

        ThreadManager.executeOnNetWorkThread(new Runnable() {
            @Override
            public void run() {
                HttpResult result;
                Retry retryBean = request.getRetry();
                int count;
                int retryCount;

                // Number of attempts: a retry count of 1 to 3 is used as given, anything above 3
                // is capped at 3, and zero, a negative count or no Retry gives 1. For example, a
                // count of 5 makes 3 attempts and a count of 0 makes one.
                if(retryBean != null){
                    retryCount = retryBean.getCount();
                    count = 3;
                    if(retryCount > 0 && retryCount <= count){
                        count = retryCount;
                    }
                    if(retryCount <= 0){
                        count = 1;
                    }
                }else{
                    count = 1;
                }

                for(int i = 0;i < count;i++){
                    // Kept in the field so that sendRequest can use it as the startTime of the
                    // status it records on success or on a read failure.
                    start = System.currentTimeMillis();
                    proxy.i(InitHttp.getTag(),"retry "+(i+1));
                    result = sendRequest(request,callback,statuses);
                    long end = System.currentTimeMillis();
                    YYLoginStatus status;
                    // A success or a non-retryable failure ends the loop at once, because
                    // sendRequest has already posted the callback for both cases.
                    if(!result.isSuccess){
                        if(result.isRetry){
                            status = new YYLoginStatus();
                            status.channel = ChannelType.HTTP;
                            status.isSuccess = false;
                            status.message = result.error.mErrDesc;
                            status.code=result.error.mErrCode;
                            status.startTime = start;
                            status.endTime = end;
                            statuses.add(status);
                            // Only the last failed attempt reports; earlier ones just add their
                            // status. So if 3 attempts all fail, the callback gets a single onFail
                            // with three statuses.
                            if(i == count -1){
                                onFail(callback,result.error,statuses);
                            }
                        }else{
                            break;
                        }
                    }else{
                        break;
                    }
                }
            }
        });
        // Returned as soon as the work is queued, before any attempt has run.
        return 0;
    }

    /**
     * 构造连接，传入参数，获取数据
     *             1）定义返回值实例和错误实例
     *             2）请求次数加1
     *             3）选择测试地址或者正式地址
     *             4）拼接url，连接并写入数据
     *             5）获取code，超过400时返回可重试的失败
     *             6）读取返回数据并回调
     * @param request 请求的数据
     * @param callback 回调
     * @param statuses 本次发送的状态列表
     * @return 请求结果
     */
    private HttpResult sendRequest(Request request, Callback callback, final List<YYLoginStatus> statuses){
        //定义返回值实例和错误实例
        HttpResult result = new HttpResult();
        HttpError httpError = new HttpError();

        //请求次数加1
        requestId++;
        //获取数据信息
        HttpRequest httpRequest = request.getHttpRequest();
        // A fresh id for each attempt, sent as the TraceId header and copied onto the error or the
        // response, so each attempt can be matched in logs.
        String traceId = UUID.randomUUID().toString();
        httpError.requestId = requestId;
        httpError.traceId = traceId;


        //获取测试地址或者正式地址
        String currentUrl = HTTP_URL;
        // Order of precedence for the base URL: the constructor's testUrl wins over the official
        // URL, and InitHttp's choice overrides both. A choice of -1 picks InitHttp.testUrl, or
        // TEST_URL when that is empty; 1 forces the official URL; 0 keeps the earlier pick.
        if(!TextUtils.isEmpty(testUrl)){
            currentUrl = testUrl;
        }
        int urlChoice = InitHttp.isSetTest();

        if(urlChoice == -1){
            if(!TextUtils.isEmpty(InitHttp.testUrl)){
                currentUrl = InitHttp.testUrl;
            }else{
                currentUrl = InitHttp.TEST_URL;
            }
        }else if(urlChoice == 1){
            currentUrl = HTTP_URL;
        }

        //拼接url
        String url = currentUrl+"/"+httpRequest.getQuery();
        proxy.i(InitHttp.getTag(),"traceId: "+traceId+",url: "+url);


        try{
            URL httpURL = new URL(url);
            // Any failure from here up to connect, such as a bad URL or an error while opening,
            // setting headers or writing, is caught below and reported as retryable with code -1.
            conn = (HttpURLConnection) httpURL.openConnection();

            conn.setRequestMethod(httpRequest.getMethod().getName());
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The request's timeout bounds both the connect and the wait for the reply, so a server
            // that never answers fails the attempt (code -1) instead of blocking the network thread.
            conn.setConnectTimeout((int) httpRequest.getTimeout());
            conn.setReadTimeout((int) httpRequest.getTimeout());
            Map<String, String> httpHeaders = httpRequest.getHeaders();

            if (httpHeaders != null && httpHeaders.size() > 0) {
                Set<String> keys = httpHeaders.keySet();
                for (String key : keys) {
                    conn.addRequestProperty(key, httpHeaders.get(key));
                }
            }

            conn.addRequestProperty("TraceId", traceId);
            conn.addRequestProperty("ProtoType", "http");

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(request.getData());
            conn.connect();
        }catch (Exception e){
            String errMsg = e.getMessage();
            e.printStackTrace();
            proxy.e(InitHttp.getTag(),"connect exception: "+errMsg);
            httpError.mErrCode = -1;
            httpError.mErrDesc = errMsg;
            close();
            result.error = httpError;
            result.isRetry = true;
            result.isSuccess = false;
            return result;
        }

        int code;
        try{
            code = conn.getResponseCode();
            proxy.e(InitHttp.getTag(),"code: "+ code);
        }catch (Exception e){
            String errMsg = e.getMessage();
            e.printStackTrace();
            proxy.e(InitHttp.getTag(),"getResponseCode exception: "+errMsg);
            httpError.mErrCode = -1;
            httpError.mErrDesc = errMsg;
            close();
            result.error = httpError;
            result.isRetry = true;
            result.isSuccess = false;
            return result;
        }

        // Codes above 400 are retryable and keep the HTTP code as mErrCode; codes up to and
        // including 400 go on to read the body.
        if(code > 400){
            httpError.mErrCode = code;
            httpError.mErrDesc = "fail";
            close();
            result.error = httpError;
            result.isRetry = true;
            result.isSuccess = false;
            return result;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try{
            baos = new ByteArrayOutputStream();
            inputStream = conn.getInputStream();

            // A null stream is only logged; the read below then throws, and the catch treats that
            // as a non-retryable failure.
            if(inputStream == null){
                proxy.e(InitHttp.getTag(),"inputStream is null");
            }

            byte[] buffer = new byte[1024];
            int len;
            while((len = inputStream.read(buffer)) != -1){
                baos.write(buffer,0,len);
            }

            // The response carries this attempt's requestId and traceId.
            final Response response = new Response();
            response.setChannelType(ChannelType.HTTP);
            response.setResponseData(baos.toByteArray());
            response.setRequestId(requestId);
            response.setTraceId(traceId);

            YYLoginStatus status = YYLoginStatus.success(ChannelType.HTTP,start,System.currentTimeMillis());
            statuses.add(status);

            // Callbacks always run on the main thread. This one is given this send's status list.
            ThreadManager.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    proxy.e(InitHttp.getTag(),"request success");
                    callback.onSuccess(response,statuses);
                }
            });

            result.isSuccess = true;
        }catch (Exception e){
            String errMsg = e.getMessage();
            e.printStackTrace();
            proxy.e(InitHttp.getTag(),"getInputStream exception: "+errMsg);
            httpError.mErrCode = code;
            httpError.mErrDesc = errMsg;

            YYLoginStatus status = new YYLoginStatus();
            status.channel = ChannelType.HTTP;
            status.isSuccess = false;
            status.message = errMsg;
            status.code=code;
            status.startTime = start;
            status.endTime = System.currentTimeMillis();
            statuses.add(status);
            onFail(callback,httpError,statuses);

            result.isRetry = false;
            result.isSuccess = false;
        }finally {
           if(inputStream != null){
               try {
                   inputStream.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
           if(baos != null){
               try {
                   baos.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
           // Runs after both success and a read failure, and releases the connection once the
           // streams are closed.
           close();
        }
        return result;
    }


    /**
     * 请求失败返回
     * @param callback
     * @param error
     * @param statuses 本次发送的状态列表
     */
    private void onFail(final Callback callback, final HttpError error, final List<YYLoginStatus> statuses){
        // The second argument passed to onFail is always null here.
        ThreadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                proxy.e(InitHttp.getTag(),"request fail,errMsg="+error.mErrDesc+", errCode="+error.mErrCode);
                callback.onFail(ChannelType.HTTP,null,error,statuses);
            }
        });
    }


    /**
     * 关闭链接
     */
    private void close(){
        // Setting conn to null means a repeated call does nothing.
        if(conn != null){
            conn.disconnect();
            conn = null;
        }
    }

    /**
     * 结果类，主要返回是否成功和是否重试和错误信息
     */
    private class HttpResult{
        /**
         * isSuccess becomes true only after the body is read and onSuccess is queued; send reads
         * isRetry only when isSuccess is false.
         */
        boolean isSuccess;
        boolean isRetry;
        HttpError error;
    }

    @Override
    public void destroy() {
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.HTTP;
    }

    @Override
    public long getServerTimeStampDiff() {
        // Always -1; this channel reports no difference from server time.
        return -1;
    }

    @Override
    public int getNetOptimizeSwitch() {
        return 0;
    }

    @Override
    public boolean isChangeChannel(int code) {
        // Matches the codes that sendRequest treats as retryable: -1 for failures while connecting
        // or reading the status, and HTTP codes above 400.
        return code==-1 || code>400;
    }
}
