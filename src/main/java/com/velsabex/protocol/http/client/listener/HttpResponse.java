/*
 * Delivers a raw HTTP result as either the JSON body or a failure code with a message.
 */
package com.velsabex.protocol.http.client.listener;

/**
 * Http请求的原始返回
 */
public interface HttpResponse {

    void success(String jsonString);

    void failed(int resultCode, String msg);
}
