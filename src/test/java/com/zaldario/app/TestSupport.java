package com.zaldario.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.server.ZaldarioServer;

import java.util.function.BooleanSupplier;

/** Shared test helpers: the backend replacement, waiting for its replies, a logged-in user. */
public final class TestSupport {
    private TestSupport() { }

    /** The in-process backend (one per JVM), with PackageUtil pointed at it. */
    public static ZaldarioServer server() throws Exception {
        ZaldarioServer server = ZaldarioServer.shared();
        PackageUtil.MAIN_HOST = PackageUtil.PIC_HOST = "127.0.0.1";
        PackageUtil.MAIN_PORT = server.mainPort();
        PackageUtil.PIC_PORT = server.picPort();
        return server;
    }

    /** Runs the main looper (where the server's replies arrive) until condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Registers phone on the server with nick (if not yet) and stores its session as the app does. */
    public static long login(String phone, String nick) throws Exception {
        ZaldarioServer server = server();
        CsMessage.Builder req = CsMessage.newBuilder().setCmd(Command.GET_VERIFYCODE_REQ);
        req.getGetVerifycodeReqBuilder().setAccount("+86-" + phone);
        server.handle(req.build());
        boolean known = server.userId(phone) != 0;
        req = CsMessage.newBuilder().setCmd(known ? Command.LOGIN_REQ : Command.REGISTER_VERIFY_REQ);
        if (known) req.getLoginReqBuilder().setAccount("+86-" + phone).setVerifycode(server.lastCode(phone));
        else req.getRegisterVerifyReqBuilder().setAccount("+86-" + phone).setVerifycode(server.lastCode(phone));
        CsMessage resp = server.handle(req.build());
        UserProfile user = new UserProfile();
        user.setUserId(resp.getUserId());
        user.setSkey(resp.getSessionKey());
        user.setUserName(nick);
        LocalData.setUserProfile(user);
        if (!known) {
            req = CsMessage.newBuilder().setCmd(Command.SET_PROFILE_REQ).setUserId(user.getUserId())
                    .setSessionKey(user.getSkey());
            req.getSetProfileReqBuilder().setNickname(nick);
            server.handle(req.build());
        }
        return user.getUserId();
    }
}
