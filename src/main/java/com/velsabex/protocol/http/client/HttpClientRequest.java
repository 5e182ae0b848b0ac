/*
 * Sends HTTP requests through Apache HttpClient and returns the response body as text. submit
 * picks one of four per-method helpers by the HttpAction's method code and tells an HttpResponse
 * listener either success with the body or failed with code 0 when the result is null or empty.
 * Each helper builds its own client with 15000 ms connect and read timeouts, executes one request,
 * reads the body only on status 200, logs any exception instead of throwing, and shuts the
 * connection manager down in finally. uploadFies stands apart: it posts a multipart file to a
 * fixed address and writes failures into its returned text as "Result=;" plus a code.
 */
package com.velsabex.protocol.http.client;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.HttpDeleteWithParams;
import com.velsabex.protocol.http.client.listener.HttpResponse;
import com.velsabex.protocol.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 提交允许SSl的http请求
 */
public class HttpClientRequest {

    /**
     * These values match the codes uploadFies writes after "Result=;": 8 for file or encoding
     * errors, 9 for connection errors, 7 for socket timeouts, -1 for a 200 reply without entity.
     */
    public static final String FILE_ERROR="8";
    public static final String NET_ERROR="9";
    public static final String SOCKET_TIMEOUT="7";
    public static final String RESPONSE_NULL="-1";
    private static HttpClientRequest instance = null;

	private HttpClientRequest() {
	}

	/**
	 * The instance holds no request state; every request method creates and shuts down its own
	 * client.
	 */
	public static HttpClientRequest getInstance() {
		if (instance == null) {
			instance = new HttpClientRequest();
		}

		return instance;
	}

    public void submit(HttpAction action,HttpResponse listener)
    {
        String result=null;
        // A method code outside the four constants leaves result null, which ends in failed.
        switch (action.getMethod())
        {
            case HttpAction.POST:
                result=this.uploadRefPostReq(action.getParams(), action.getUrl());
                break;

            case HttpAction.GET:
                // The same map feeds both the query string and the headerMap argument, from which
                // only access_token and version are read as headers.
                HashMap<String,String> mapSelf=action.getParams();
                action.addUrlParam(mapSelf);
                result=this.uploadRefGetReq(action.getParams(),action.getUrl());
                break;

            case HttpAction.PUT:
                result=this.uploadRefPutReq(action.getParams(),action.getUrl());
                break;

            case HttpAction.DELETE:
                result=this.uploadRefDeleteReq(action.getParams(),action.getUrl());
                break;

            default:
                break;
        }

        // Null, from a logged exception or a non-200 status, and an empty body both go to failed
        // with code 0.
        if(TextUtils.isEmpty(result))
            listener.failed(0,"服务器无响应");
        else
            listener.success(result);
    }

    /***
     * 上传档案
     */
    public String uploadFies(String remark,File uploadFile,String userName){
        //设置访问时间
        HttpParams httpParams = new BasicHttpParams();

        // Connect and read timeouts are 30000 ms each, twice the 15000 ms the other request
        // methods use.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        //设置http https支持
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain sockets on port 80 and SSL sockets on 443 are registered so the thread-safe
        // connection manager can serve both schemes.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpClient httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                httpParams, schemeRegistry), httpParams);
        String url = "http://upload.service.example:80/upload_file.cgi?action=upload_file";
        HttpPost httpPost = new HttpPost(url);
        // Asks for a gzip reply; the reading branch below unzips only when the entity's
        // Content-Encoding is gzip.
        httpPost.setHeader("Accept-Encoding", "gzip");
        InputStream is=null;
        BufferedReader br= null;
        StringBuilder sBuilder=new StringBuilder();

        try {
            MultipartEntity reqEntity = new MultipartEntity();

            // The form carries userName as devid, remark as extdata, the file's byte length as
            // filesize, and the file itself as uploadfile.
            reqEntity.addPart("devid", new StringBody(userName));
            reqEntity.addPart("extdata", new StringBody(remark));
            reqEntity.addPart("filesize", new StringBody(uploadFile.length()+""));
            reqEntity.addPart("uploadfile", new FileBody(uploadFile));
            httpPost.setEntity(reqEntity);
            org.apache.http.HttpResponse response = httpclient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    if (resEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(resEntity.getContentEncoding().getValue())) {
                        is = new GZIPInputStream(new BufferedInputStream(resEntity.getContent()));
                        br = new BufferedReader(new InputStreamReader(is));
                    } else {
                        is = resEntity.getContent();
                        br = new BufferedReader(new InputStreamReader(is));
                    }
                    String tempStr = null;
                    // readLine drops line breaks, so a multi-line reply is joined into one line.
                    while ((tempStr = br.readLine()) != null) {
                        sBuilder.append(tempStr);
                    }
                } else {
                    // A 200 reply without an entity yields "Result=;-1", and a non-200 status is
                    // written as its number, e.g. 404 gives "Result=;404".
                    sBuilder.append("Result=;-1");
                }
            } else {
                sBuilder.append("Result=;" + statusCode);
            }

        }
        catch (UnsupportedEncodingException e)
        {
            // This catch sits ahead of the IOException one because it extends IOException, as
            // ClientProtocolException does; Java rejects a subclass catch placed after its parent.
            sBuilder.append("Result=;8");//text file cannot be loaded
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            sBuilder.append("Result=;9");//Cannot connect to server
            e.printStackTrace();
        }
        catch (IOException e)
        {
            // Only a SocketTimeoutException, such as a read exceeding the 30000 ms so-timeout,
            // yields 7; other I/O errors yield 9.
            if(e instanceof SocketTimeoutException)
                sBuilder.append("Result=;7");//server timeout
            else
                sBuilder.append("Result=;9");//Cannot connect to server
            e.printStackTrace();
        }
        catch (Exception e)
        {
            // Any other exception, such as a null uploadFile failing on length(), yields code 8.
            sBuilder.append("Result=;8");//text file cannot be loaded
            e.printStackTrace();
        }
        finally
        {
            // Readers are closed quietly and the manager shut down on every path, since each call
            // owns its client.
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(is);
            httpclient.getConnectionManager().shutdown();
        }
        // Never null: either the reply body or a "Result=;" code string.
        return sBuilder.toString();
    }

    /**
     * 通过REF POST基础协议访问
     */
    public String uploadRefPostReq(Map<String, String> reqMap, String remoteURL) {
        HttpPost httpPost = null;
        HttpClient httpClient = null;
        org.apache.http.HttpResponse httpResponse = null;
        InputStream is=null;
        BufferedReader br = null;
        StringBuilder stringBuilder = null;
        String reStr = null;

        try {
            httpPost = new HttpPost(remoteURL);
            httpPost.setHeader("Accept-Encoding","gzip");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // A null map or null values are skipped, so an empty form body is still sent.
            if (reqMap != null && reqMap.size() > 0) {
                Set<String> keys = reqMap.keySet();
                for (String key : keys) {
                    if (reqMap.get(key) != null) {
                        nvps.add(new BasicNameValuePair(key, reqMap.get(key).toString()));
                    }
                }
            }
            // UrlEncodedFormEntity sends the pairs as application/x-www-form-urlencoded text in
            // UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            //设置http https支持
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry), httpParams);

            // A status other than 200, or a 200 reply without an entity, leaves reStr null, which
            // submit cannot tell apart from a logged exception.
            httpResponse = httpClient.execute(httpPost);

            // 有响应
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    HttpEntity resEntity = httpResponse.getEntity();
                    if (resEntity != null) {
                        // The gzip choice reads Content-Encoding from the response entity,
                        // matching the Accept-Encoding header sent above.
                        if (resEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(resEntity.getContentEncoding().getValue())) {
                            is = new GZIPInputStream(new BufferedInputStream(resEntity.getContent()));
                            br = new BufferedReader(new InputStreamReader(is));
                        } else {
                            is = resEntity.getContent();
                            br = new BufferedReader(new InputStreamReader(is));
                        }

                        stringBuilder = new StringBuilder();
                        String tempStr = null;
                        while ((tempStr = br.readLine()) != null) {
                            stringBuilder.append(tempStr);
                        }
                        reStr = stringBuilder.toString();
                    }
                } finally {
                    // The inner finally closes the streams even when reading fails; the outer
                    // catch then logs the error.
                    IOUtils.closeQuietly(br);
                    IOUtils.closeQuietly(is);
                }
            }

        } catch (Exception e1) {
            Logger.e(e1);
        } finally {
            // abort releases the request's connection before the manager is shut down below.
            if (httpPost != null)
                httpPost.abort();
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return reStr;
    }

    /**
     * 通过PUT 访问请求
     */
    public String uploadRefPutReq(Map<String, String> reqMap, String remoteURL) {
        HttpPut httpPut = null;
        HttpClient httpClient = null;
        org.apache.http.HttpResponse httpResponse = null;
        String reStr = null;
        try {
            httpPut = new HttpPut(remoteURL);
            // 设置参数
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            if (reqMap != null && reqMap.size() > 0) {
                Set<String> keys = reqMap.keySet();
                for (String key : keys) {
                    // The entries are sent form-encoded as UTF-8 in the body, as for POST.
                    nvps.add(new BasicNameValuePair(key, reqMap.get(key)));
                }
            }
            httpPut.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            // Built without the explicit scheme registry used by POST, DELETE and uploadFies; only
            // the 15000 ms timeouts are set.
            httpClient = new DefaultHttpClient(httpParams);

            httpResponse = httpClient.execute(httpPut);

            // 有响应
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // charset starts as utf-8 and is replaced only by a Content-Encoding header on
                // httpPut itself; none is set here, so it stays utf-8 and the non-gzip branch
                // runs.
                String charset = "utf-8";

                String type = "Content-Encoding";
                if (httpPut.getFirstHeader(type) != null) {
                    charset = httpPut.getFirstHeader(type).getValue();
                }

                // 判断是否压缩
                if (charset.toLowerCase().indexOf("gzip") > -1) {

                    // The gzip branch always decodes as UTF-8, whatever the header said.
                    GZIPInputStream gzin = new GZIPInputStream(httpResponse.getEntity().getContent());
                    reStr = IOUtils.toString(gzin, "utf-8");
                    if (gzin != null) {
                        gzin.close();
                    }
                } else {
                    // EntityUtils reads the whole body as text in the given charset.
                    reStr = EntityUtils.toString(httpResponse.getEntity(), charset);
                }
            }

        } catch (Exception e1) {
            Logger.e(e1);
        } finally {
            // Shutting the manager down frees the connection on every path, since each call
            // creates its own client.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return reStr;
    }

    /**
     * 通过GET 访问请求
     *
     * @param headerMap--放access_token和version
     */
    public String uploadRefGetReq(Map<String, String> headerMap, String remoteURL) {
        HttpGet httpGet = null;
        HttpClient httpClient = null;
        org.apache.http.HttpResponse httpResponse = null;
        String reStr = null;
        try {
            // headerMap must not be null: access_token and version are read from it as request
            // headers, and a null map throws NullPointerException, which the catch logs and turns
            // into a null result.
            httpGet = new HttpGet(remoteURL);
            // 设置参数
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            httpClient = new DefaultHttpClient(httpParams);

            //添加参数
            httpGet.addHeader("access_token", headerMap.get("access_token"));
            httpGet.addHeader("version", headerMap.get("version"));

            httpResponse = httpClient.execute(httpGet);

            // 有响应
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String charset = "utf-8";

                String type = "Content-Encoding";
                // As with PUT, this reads the request's own headers; httpGet carries only
                // access_token and version, so charset stays utf-8.
                if (httpGet.getFirstHeader(type) != null) {
                    charset = httpGet.getFirstHeader(type).getValue();
                }

                // 判断是否压缩
                if (charset.toLowerCase().indexOf("gzip") > -1) {

                    GZIPInputStream gzin = new GZIPInputStream(httpResponse.getEntity().getContent());
                    reStr = IOUtils.toString(gzin, "utf-8");
                    if (gzin != null) {
                        gzin.close();
                    }
                } else {
                    reStr = EntityUtils.toString(httpResponse.getEntity(), charset);
                }
            }

        } catch (Exception e1) {
            Logger.e(e1);
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        // Null after an exception or a non-200 status; submit then calls failed.
        return reStr;
    }

    /**
     * Sends a DELETE whose body is the map serialized by Gson as JSON, e.g. {"id":"5"}, with a
     * JSON Content-Type and an X-Requested-With header.
     */
    public String uploadRefDeleteReq(Map<String, String> headerMap, String remoteURL) {
        HttpDeleteWithParams httpDelete = null;
        HttpClient httpClient = null;
        org.apache.http.HttpResponse httpResponse = null;
        String reStr = null;
        try {
            httpDelete = new HttpDeleteWithParams(remoteURL);
            //添加参数
            httpDelete.setHeader("Content-Type","application/json; charset=UTF-8");
            httpDelete.setHeader("X-Requested-With", "XMLHttpRequest" );

            Gson gson = new Gson();
            // Gson serializes a null map as the text null, so the body is still sent.
            String paramsJsonStr = gson.toJson(headerMap);
            StringEntity param = new StringEntity(paramsJsonStr, "UTF-8");
            httpDelete.setEntity(param);

            // 设置参数
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            //设置http https支持
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Uses the same http and https registry and 15000 ms timeouts as the POST method.
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry), httpParams);

            httpResponse = httpClient.execute(httpDelete);

            // 有响应
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String charset = "utf-8";

                String type = "Content-Encoding";
                // Only Content-Type and X-Requested-With are set on httpDelete, so no
                // Content-Encoding is found here and charset stays utf-8.
                if (httpDelete.getFirstHeader(type) != null) {
                    charset = httpDelete.getFirstHeader(type).getValue();
                }

                // 判断是否压缩
                if (charset.toLowerCase().indexOf("gzip") > -1) {

                    GZIPInputStream gzin = new GZIPInputStream(httpResponse.getEntity().getContent());
                    reStr = IOUtils.toString(gzin, "utf-8");
                    if (gzin != null) {
                        gzin.close();
                    }
                } else {
                    reStr = EntityUtils.toString(httpResponse.getEntity(), charset);
                }
            }

        } catch (Exception e1) {
            Logger.e(e1);
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        // Non-null only when the server answers 200 and the body is read without error.
        return reStr;
    }
}
