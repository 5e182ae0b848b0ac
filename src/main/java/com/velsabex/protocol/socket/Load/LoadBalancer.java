/*
 * Fetches a server list over HTTP for the socket client, trying a second host once if the first
 * request fails. loadBalance saves the message and submits a request to the first host; submit
 * hands each request to a pool thread, and the response callbacks post their work back through the
 * handler. On success the response body goes to SocketManager.setServerList with 1; on failure the
 * isFirst flag decides between retrying through loadBalanceSpare and reporting the error with 0.
 * spareMsg and isFirst are shared between the calling thread and the handler thread, so
 * loadBalance must run before loadBalanceSpare.
 */
package com.velsabex.protocol.socket.Load;

import android.os.Handler;

import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpClientRequest;
import com.velsabex.protocol.http.client.listener.HttpResponse;
import com.velsabex.protocol.socket.client.SocketManager;
import com.velsabex.protocol.thread.Executable;
import com.velsabex.protocol.thread.ThreadHelper;
import com.velsabex.protocol.utils.Logger;

public class LoadBalancer {

    private HttpAction loadBalanceHttpAction;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed this balancer;
     * that thread must have a Looper or construction throws.
     */
    private Handler handler;
    /**
     * True while the first host is being tried; the failure callback reads it to choose between
     * retrying and reporting.
     */
    private boolean isFirst = true;
    private HttpClientRequest client;
    private String spareMsg;
    public LoadBalancer() {
        handler = new Handler();
        client = HttpClientRequest.getInstance();
    }

    public void loadBalance(String msg){
        isFirst = true;
        spareMsg = msg;
        loadBalanceHttpAction = new HttpAction("http://master-lb.service.example/" + msg, 2);
        submit(loadBalanceHttpAction);
    }

    public void loadBalanceSpare(){
        isFirst = false;
        loadBalanceHttpAction = null;
        // Reuses the message saved by loadBalance; if loadBalance was never called, the path ends
        // in the text null.
        loadBalanceHttpAction = new HttpAction("http://slave-lb.service.example/" + spareMsg, 2);
        submit(loadBalanceHttpAction);
    }

    public void submit(final HttpAction action) {
        ThreadHelper.executeInQThreadPool(new Executable<Object>() {
            @Override
            public Object execute() throws Exception {
                Logger.i("负载HTTP request: " + "http url-> " + action.getUrl() + " http json->" + action.getJson());
                synSubmit(action);
                return null;
            }
        }, null);
    }

    private void synSubmit(final HttpAction action) {
        try {
                client.submit(action, new HttpResponse() {
                    @Override
                    public void success(final String jsonString) {
                        Logger.i("负载HTTP request: " + "http url-> " + action.getUrl() + " http jsonString->" + jsonString);

                        // Hands the result to the handler's thread instead of calling
                        // setServerList on the pool thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SocketManager.setServerList(1,jsonString);
                            }
                        });

                    }

                    @Override
                    public void failed(int resultCode, final String errorMessage) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failure after the retry is reported, while a first failure
                                // moves on to the second host, so each loadBalance call sends at
                                // most two requests.
                                if(!isFirst){
                                    SocketManager.setServerList(0,errorMessage);
                                }else{
                                    loadBalanceSpare();
                                }
                            }
                        });

                    }
                });

        } catch (Exception e) {
            Logger.e(e);
        }
    }

}
