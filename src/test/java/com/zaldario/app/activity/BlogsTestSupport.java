package com.zaldario.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaldario.app.TestSupport;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.server.ZaldarioServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/** Helpers of the blog tests: users with a head picture, requests in a user's name, pictures. */
final class BlogsTestSupport {
    private BlogsTestSupport() { }

    /** Logs phone in as the current user with a head picture, its profile cached as MainActivity does. */
    static UserProfile user(String phone, String nick) throws Exception {
        ZaldarioServer server = TestSupport.server();
        long id = TestSupport.login(phone, nick);
        UserProfile user = LocalData.getUserProfile();
        user.setUserLogo(upload(user, PicPurpose.PIC_FOR_HEAD, png(0xFF8844, 8, 8)).getUploadPicResp().getPicUrl());
        LocalData.setUserProfile(user);
        DBAccesser db = DBAccesser.getInstance(ZaldarioApplication.getGlobalContext());
        db.cacheUserInfo(server.profile(id), db.getUserInfo(String.valueOf(id)) == null);
        return user;
    }

    /** Sends req in user's name; fails unless the backend says SUCCEED. */
    static CsMessage call(UserProfile user, Command cmd, java.util.function.Consumer<CsMessage.Builder> body)
            throws Exception {
        CsMessage.Builder req = CsMessage.newBuilder().setCmd(cmd).setUserId(user.getUserId())
                .setSessionKey(user.getSkey());
        body.accept(req);
        CsMessage resp = TestSupport.server().handle(req.build());
        if (resp.getCommonResp().getResult() != ErrorCode.SUCCEED) throw new AssertionError(resp.toString());
        return resp;
    }

    /** UPLOAD_PIC over the picture port, the bytes after the request, as the app sends it. */
    static CsMessage upload(UserProfile user, PicPurpose purpose, byte[] data) throws Exception {
        CsMessage.Builder req = CsMessage.newBuilder().setCmd(Command.UPLOAD_PIC_REQ).setUserId(user.getUserId())
                .setSessionKey(user.getSkey());
        req.getUploadPicReqBuilder().setPicPurpose(purpose).setPicSize(data.length);
        try (Socket s = new Socket("127.0.0.1", TestSupport.server().picPort())) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] body = req.build().toByteArray();
            out.writeInt(body.length);
            out.write(body);
            out.write(data);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] resp = new byte[in.readInt()];
            in.readFully(resp);
            return CsMessage.parseFrom(resp);
        }
    }

    static byte[] png(int rgb, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Lays out and draws the activity's window once, as a screen frame does (it starts pending view animations). */
    static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
    }

    /** The text of view id in the row the adapter makes for position. */
    static String rowText(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }
}
