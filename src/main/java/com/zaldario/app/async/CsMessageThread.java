/*
 * Sends protobuf requests to the app server on one background thread and sends each reply back
 * through the request's replyTo messenger. sendMessage lazily starts the singleton thread and its
 * handler, then queues the Message. CsMessageHandler keeps one socket open between requests; it
 * writes a 4-byte length followed by the serialized request, then reads a 4-byte length and parses
 * the reply. Each request has a 10 second budget counted from when it was queued, and a network
 * failure gets one retry before sendErrorResp turns it into an error reply. Queue time and
 * processing time are reported to analytics.
 */
package com.zaldario.app.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.util.LimitedInputStream;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class CsMessageThread extends HandlerThread {
    
    private static final String TAG = CsMessageThread.class.getCanonicalName();
    /**
     * Created in the static initialiser but not started until the first sendMessage call.
     */
    private static final CsMessageThread INSTANCE;
    private static int count = 0;
    
    static {
        INSTANCE = new CsMessageThread();
    }
    
    /**
     * Declared volatile so that a handler assigned by one thread is visible to threads that call
     * sendMessage later.
     */
    private volatile Handler mWorkerHandler;
    
    private CsMessageThread() {
        super("CsMessageThread");
        LogUtil.d(TAG, "Finish construct CsMessageThread.");
    }

    public static boolean sendMessage(Message req) {
        if (INSTANCE.mWorkerHandler == null) {
            // Daemon status must be set before start(); a daemon thread does not keep the process
            // alive.
            INSTANCE.setDaemon(true);
            INSTANCE.start();
            LogUtil.d(TAG, new StringBuilder().append("Starting CsMessage thread. isAlive:")
                    .append(INSTANCE.isAlive()).append(" isDaemon:").append(INSTANCE.isDaemon())
                    .append(" state:").append(INSTANCE.getState()).toString());
            // getLooper() waits until the started thread has prepared its looper, so the handler
            // is bound to this thread's queue.
            INSTANCE.mWorkerHandler = new CsMessageHandler(INSTANCE.getLooper());
            LogUtil.d(TAG, new StringBuilder().append("Created worker handler:")
                    .append(INSTANCE.mWorkerHandler).toString());
        }
        // Returns the Handler's result, which is false when the message could not be queued.
        return INSTANCE.mWorkerHandler.sendMessage(req);
    }

    @Override
    public void run() {
        LogUtil.d(TAG, "running thread: " + Thread.currentThread().getName() 
                + '#' + Thread.currentThread().getId());
        super.run();
    }

    private static class CsMessageHandler extends Handler {
        
        private Socket m_socket;
        /**
         * A single 4-byte header buffer is reused for both the request length and the response
         * length. A ByteBuffer's default byte order is big-endian.
         */
        private ByteBuffer m_buffer = ByteBuffer.allocate(4);
        private LimitedInputStream m_limitInputStream;
        private CsProtocol.CsMessage.Builder m_builderErrResp;
        /**
         * The server address comes from PackageUtil constants. A host that is not an IP address is
         * resolved each time a new connection is made.
         */
        private String mHost = PackageUtil.MAIN_HOST;
        private int mPort = PackageUtil.MAIN_PORT;
        
        public CsMessageHandler(Looper looper) {
            super(looper);
            LogUtil.d(TAG, new StringBuilder().append("Finish construct CsMessageHandler. host:")
                    .append(mHost).append(" port:").append(mPort).toString());
        }
        
        private void sendErrorResp(Message req, CsProtocol.ErrorCode error, String error_desc) {
            LogUtil.e(TAG, new StringBuilder().append("reply client error to activity. err:")
                    .append(error).append(" desc:").append(error_desc).toString());
            // Without a replyTo messenger no error reply can be sent, so the failure is only
            // logged.
            if (req.replyTo != null) {
                if (m_builderErrResp == null) {
                    m_builderErrResp = CsProtocol.CsMessage.newBuilder();
                }
                m_builderErrResp.clear();
                CsProtocol.CsMessage realReq = (CsProtocol.CsMessage) req.obj;
                CsProtocol.Command cmd = CsProtocol.Command.CLIENT_ERROR;
                try {
                    // the response command follows the request command
                    CsProtocol.Command respCmd = CsProtocol.Command.valueOf(realReq.getCmd().getNumber() + 1);
                    // Protobuf's valueOf(int) returns null for an unknown number, and an exception
                    // also leaves CLIENT_ERROR in place. For example, a request numbered 10 gets
                    // reply command 11 if 11 is defined, otherwise CLIENT_ERROR.
                    if (respCmd != null) {
                        cmd = respCmd;
                    }
                } catch (Exception e) {
                }
                m_builderErrResp.setCmd(cmd).getCommonRespBuilder().setResult(error).setError(error_desc);
                if (realReq.hasAsyncNumber()) {
                    // The async number, together with the copied arg1 and arg2, lets the receiver
                    // match the error to its request.
                    m_builderErrResp.setAsyncNumber(realReq.getAsyncNumber());
                }
                Message resp = Message.obtain();
                resp.arg1 = req.arg1;
                resp.arg2 = req.arg2;
                resp.obj = m_builderErrResp.build();
                try {
                    req.replyTo.send(resp);
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "reply client error to activity failed.");
                }
                
            }
        }

        @Override
        public void handleMessage(Message req) {
            // obj must be a CsMessage; arg1 and arg2 are copied unchanged onto whichever reply is
            // sent.
            CsProtocol.CsMessage realReq = (CsProtocol.CsMessage) req.obj;
            LogUtil.d(TAG, new StringBuilder().append("Received request from activity\n")
                    .append(realReq.toString()).toString());
            HashMap<String,  String> umeng = new HashMap<String, String>();
            long beginProcessTime = SystemClock.uptimeMillis();
            // getWhen() is the uptime at which the message was due, so this difference is the time
            // spent waiting in the queue.
            int queueTime = (int)(beginProcessTime - req.getWhen());
            umeng.put("__ct__", String.valueOf(queueTime));
            MobclickAgent.onEventValue(
                    ZaldarioApplication.getGlobalContext(), "req_queue_ms", umeng, queueTime);
            // Remaining budget of 10 s from enqueue. For example, after 3000 ms in the queue, 7000
            // ms are left for connecting and reading. A value of zero or less fails at once with
            // ERR_APP_QUEUE_TIMEOUT.
            long timeout = req.getWhen() + 10 * 1000 - beginProcessTime;
            if (timeout > 0) {
                int reqLen = realReq.getSerializedSize();
                Message resp = null;
                // The post-decrement gives two passes, with try_count at 1 during the first pass
                // and 0 during the second. So try_count > 0 means a retry is still available.
                int try_count = 2;
                CsProtocol.CsMessage realResp = null;
                while(try_count-- > 0) {
                    try {
                        if (m_socket == null) {
                            m_socket = new Socket();
                        }
                        // A socket left connected by an earlier request is reused and skips this
                        // block.
                        if (!m_socket.isConnected()) {
                            String ip = mHost;
                            if (!PackageUtil.isIp(mHost)){
                                ip = PackageUtil.getIpByHost(mHost);
                            }
                            m_socket.connect(new InetSocketAddress(ip, mPort), (int)timeout);
                            LogUtil.d(TAG, "Connect to server succeed.");
                            // Connecting uses up part of the budget, so the remainder is
                            // recomputed before it serves as the read timeout.
                            timeout = req.getWhen() + 10 * 1000 - SystemClock.uptimeMillis();
                            if (timeout <= 0) {
                                sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_NET_IO_TRANSFER , 
                                        new StringBuilder().append("Queue timeout after connecting. expired:")
                                        .append(timeout).append("ms").toString());
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Caught exception when creating connection.");
                        try {
                            m_socket.close();
                            LogUtil.d(TAG, "Close socket succeed.");
                            m_socket = null;
                        } catch (IOException e1) {
                            LogUtil.e(TAG, "Caught exception when close socket.");
                            m_socket = null; 
                        }
                        // A connect timeout is not retried, because the connect wait already used
                        // the whole remaining budget.
                        if (e instanceof SocketTimeoutException) {
                            sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_CONNECT_TIMEOUT, 
                                    new StringBuilder().append("Connect timeout. ").append(e.getMessage()).toString());
                            return;
                        }
                        // Other connect failures get one more pass on a fresh socket. On the
                        // second pass they become ERR_APP_CREATE_CONNECTION.
                        if (try_count > 0) {
                            try {
                                LogUtil.d(TAG, "wait 1 second for retry.");
                                Thread.sleep(1L);
                            } catch (Exception e2) {}
                            try {
                                LogUtil.d(TAG, "Close socket for retry.");
                                if (m_socket != null) {
                                    m_socket.close();
                                }
                                m_socket = null;
                                continue;
                            } catch (Exception e2) {}
                        }
                        sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_CREATE_CONNECTION,
                                new StringBuilder().append("Create connection failed. ").append(e.getMessage()).toString());
                        return;
                    }
                    try {
                        // Writes the length at index 0 without moving the buffer's position, so
                        // the buffer needs no reset between requests.
                        m_buffer.putInt(0, reqLen);
                        OutputStream output = m_socket.getOutputStream();
                        output.write(m_buffer.array());
                        realReq.writeTo(output);
                        output.flush();
                        LogUtil.d(TAG, "Sent request to server");
                        // read from server
                        m_socket.setSoTimeout((int)timeout);
                        InputStream input = m_socket.getInputStream();
                        // A single read must return all 4 header bytes. A shorter result,
                        // including -1 at end of stream, retries on the first pass and throws
                        // IOException on the second.
                        int readLen = input.read(m_buffer.array());
                        // failed, not read enough 4 bytes;
                        if (readLen != m_buffer.capacity()) {
                            if (try_count > 0) {
                                LogUtil.d(TAG, "Close socket for retry.");
                                m_socket.close();
                                m_socket = null;
                                continue;
                            }
                            throw new IOException(new StringBuilder()
                                .append("read integer from net return ").append(readLen).toString());
                        }
                        int respLen = m_buffer.getInt(0);
                        // The limited stream is created once. Later requests point it at the
                        // current socket stream and set the new length, so each parse is
                        // configured with that reply's respLen.
                        if (m_limitInputStream == null) {
                            m_limitInputStream = new LimitedInputStream(input, respLen);
                        } else {
                            m_limitInputStream.switchStream(input);
                            m_limitInputStream.setLimit(respLen);
                        }
                        realResp = CsProtocol.CsMessage.parseFrom(m_limitInputStream);
                        LogUtil.d(TAG, new StringBuilder().append("Received from server\n")
                                .append(realResp.toString()).toString());
                        resp = Message.obtain();
                        resp.arg1 = req.arg1;
                        resp.arg2 = req.arg2;
                        resp.obj = realResp;
                        // The socket stays open after success so the next request can reuse the
                        // connection.
                        break;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Caught exception when transfering data.");
                        try {
                            m_socket.close();
                            LogUtil.d(TAG, "Close socket succeed.");
                            m_socket = null;
                        } catch (IOException e1) {
                            LogUtil.e(TAG, "Caught exception when close socket.");
                            m_socket = null; 
                        }
                        // A read timeout is final. Other transfer errors get one retry and then
                        // become ERR_APP_NET_IO_TRANSFER.
                        if (e instanceof SocketTimeoutException) {
                            sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_NET_READ_TIMEOUT, 
                                    new StringBuilder().append("Read from net timeout. ").append(e.getMessage()).toString());
                            return;
                        }
                        if (try_count > 0) {
                            continue;
                        }
                        sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_NET_IO_TRANSFER,
                                new StringBuilder().append("Transfer data failed. ").append(e.getMessage()).toString());
                        return;
                    }
                }
                // Covers the loop ending without a parsed reply.
                if (resp == null || realResp == null) {
                    sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_UNKNOWN, "too many retry times.");
                    return;
                }
                
                try {
                    // With no replyTo the reply is dropped, but the processing time is still
                    // reported.
                    if (req.replyTo != null)
                        req.replyTo.send(resp);
                    // Processing time is measured from the start of handling, so it excludes the
                    // queue time reported earlier.
                    int processTime = (int)(SystemClock.uptimeMillis() - beginProcessTime);
                    umeng.put("__ct__", String.valueOf(processTime));
                    MobclickAgent.onEventValue(
                            ZaldarioApplication.getGlobalContext(), "req_process_ms", umeng, processTime);
                    LogUtil.d(TAG, new StringBuilder().append("Sent response " )
                            .append(realResp.getCmd())            
                            .append(" to activity. queue:").append(queueTime)
                            .append("ms process:").append(processTime).append("ms")
                            .toString());
                } catch (Exception e) {
                    LogUtil.e(TAG, "Caught exception when sending response to activity.");
                }
            } else {
                sendErrorResp(req, CsProtocol.ErrorCode.ERR_APP_QUEUE_TIMEOUT,
                        new StringBuilder().append("Queue timeout. expired:")
                        .append(timeout).append("ms").toString());
            }
        }
    }
}
