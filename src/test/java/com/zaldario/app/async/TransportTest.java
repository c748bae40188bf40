/*
 * These Robolectric tests drive the app's own client transport against a local server that each
 * test obtains through TestSupport.server(). Requests go to CsMessageThread from the send helper,
 * and the test thread waits for the reply posted back through a Messenger. The login test chains
 * three requests: get a verify code, register with it, then log in with the same code. It then
 * checks that only the login's session key is accepted for a profile request. The upload test
 * sends a small PNG through ImageUploadTask and fetches it back over HTTP. The last test stops the
 * server to check the connection error reply.
 */
package com.zaldario.app.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zaldario.app.TestSupport;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.FileUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The app's own transport (CsMessageThread, ImageUploadTask) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /** Sends req through CsMessageThread and waits for the reply handed to its Messenger. */
    private static CsMessage send(CsMessage.Builder req) throws Exception {
        // A one-element array lets the anonymous handler store the reply where this method can
        // read it; it stays null until the reply arrives.
        CsMessage[] reply = new CsMessage[1];
        Message msg = Message.obtain();
        msg.obj = req.build();
        // The reply comes back through this Messenger to a handler on the main looper, so reply[0]
        // is written there and not on the thread that sent the request.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                reply[0] = (CsMessage) m.obj;
            }
        });
        CsMessageThread.sendMessage(msg);
        // Blocks until the handler has stored a reply; the request itself was only queued by
        // sendMessage.
        TestSupport.waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    private static CsMessage.Builder request(Command cmd, String phone, String code) {
        CsMessage.Builder req = CsMessage.newBuilder().setCmd(cmd);
        // At most one of these three branches matches a command, and any other command gets a
        // builder with only cmd set. The phone is prefixed with the country code, so "13900000401"
        // becomes "+86-13900000401". The code argument is not read for GET_VERIFYCODE_REQ, so
        // passing null there is fine.
        if (cmd == Command.GET_VERIFYCODE_REQ) req.getGetVerifycodeReqBuilder().setAccount("+86-" + phone);
        if (cmd == Command.REGISTER_VERIFY_REQ) req.getRegisterVerifyReqBuilder().setAccount("+86-" + phone).setVerifycode(code);
        if (cmd == Command.LOGIN_REQ) req.getLoginReqBuilder().setAccount("+86-" + phone).setVerifycode(code);
        return req;
    }

    @Test
    public void loginWithTheCodeSentGivesANewSession() throws Exception {
        ZaldarioServer server = TestSupport.server();
        // The async number 7 set on the request must come back unchanged on the response.
        CsMessage sent = send(request(Command.GET_VERIFYCODE_REQ, "13900000401", null).setAsyncNumber(7));
        assertEquals(Command.GET_VERIFYCODE_RESP, sent.getCmd());
        assertEquals(7, sent.getAsyncNumber());
        String code = sent.getGetVerifycodeResp().getVerifyCode();
        assertEquals(server.lastCode("13900000401"), code);
        // The reply is kept only for its session key, which the last assertion expects the server
        // to reject once the login below has happened.
        CsMessage registered = send(request(Command.REGISTER_VERIFY_REQ, "13900000401", code));

        CsMessage login = send(request(Command.LOGIN_REQ, "13900000401", code));
        assertEquals(Command.LOGIN_RESP, login.getCmd());
        assertEquals(ErrorCode.SUCCEED, login.getCommonResp().getResult());
        assertEquals(server.userId("13900000401"), login.getUserId());
        assertFalse(login.getSessionKey().isEmpty());

        CsMessage.Builder profile = CsMessage.newBuilder().setCmd(Command.GET_PROFILE_REQ).setUserId(login.getUserId());
        // The request body carries user id 0, and the reply is still expected to hold the caller's
        // own mobile number, 13900000401, as a long.
        profile.getGetProfileReqBuilder().setUserId(0);
        assertEquals(13900000401L, send(profile.setSessionKey(login.getSessionKey())).getGetProfileResp().getMobileNumber());
        // The same builder is sent again with only the session key swapped, because setSessionKey
        // overwrites the key set for the previous send.
        assertEquals(ErrorCode.ERR_INCORRECT_SESSION,
                send(profile.setSessionKey(registered.getSessionKey())).getCommonResp().getResult());
    }

    @Test
    public void uploadedPictureIsServedOverHttp() throws Exception {
        TestSupport.server();
        TestSupport.login("13900000403", "传图");
        UserProfile me = LocalData.getUserProfile();
        File png = File.createTempFile("small", ".png");
        // Writes a 40 by 30 RGB image so the upload has a real PNG file to read.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);

        CsMessage resp = new ImageUploadTask(me.getUserId(), me.getSkey(), png.getPath(), PicPurpose.PIC_FOR_BLOG, null)
                .execute().get(30, TimeUnit.SECONDS);
        assertEquals(ErrorCode.SUCCEED, resp.getCommonResp().getResult());
        // The expected bytes come from the file FileUtil.getScaleFile gives for the source path,
        // not from the original PNG, so the server must serve exactly what the task uploaded.
        byte[] uploaded = Files.readAllBytes(FileUtil.getScaleFile(png.getPath()).toPath());
        try (java.io.InputStream in = new URL(resp.getUploadPicResp().getPicUrl()).openStream()) {
            assertArrayEquals(uploaded, in.readAllBytes());
        }
    }

    @Test
    public void noServerListeningGivesCreateConnectionError() throws Exception {
        // With the server stopped, nothing listens on the configured ports, so the request below
        // cannot connect.
        TestSupport.server().stop();
        try {
            CsMessage reply = send(request(Command.GET_VERIFYCODE_REQ, "13900000404", null).setAsyncNumber(3));
            assertEquals(Command.GET_VERIFYCODE_RESP, reply.getCmd());
            // On a failed connection the reply still carries the matching response command and the
            // request's async number, 3, with the error in the common response.
            assertEquals(ErrorCode.ERR_APP_CREATE_CONNECTION, reply.getCommonResp().getResult());
            assertEquals(3, reply.getAsyncNumber());
        } finally {
            TestSupport.server(); // a new server on the same ports for the tests that follow
        }
    }
}
