/*
 * Answers length-framed CsProtocol requests from the loopback sockets, one daemon thread per
 * connection, through the synchronized reply(), so every map below is guarded by this object's
 * monitor. A response takes the command numbered one above the request's (CLIENT_ERROR when none
 * exists) and copies its async number; a Fail thrown in dispatch() swaps it for a reply holding
 * only that command, the async number and the error. Only the verify-code, register and login
 * requests skip the user id and session key check. One counter numbers all records and pictures,
 * and now() gives strictly rising times that paged lists use as cursors.
 */
package com.zaldario.server;

import com.sun.net.httpserver.HttpServer;
import com.zaldario.protocol.CsProtocol.*;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, which is not available: a small working replacement that speaks
 * CsProtocol on 127.0.0.1 with the app's framing (4-byte big-endian length, then the message, both
 * ways). State is kept in memory. UPLOAD_PIC (framed request, then pic_size raw bytes) is served on
 * the picture port (and also on the main one); stored pictures are served over HTTP at
 * http://127.0.0.1:&lt;httpPort&gt;/pic/&lt;id&gt;. Verification codes are printed to System.out.
 */
public class ZaldarioServer {

    private static final int PAGE = 20;
    /** The app's bundled categories (res array topic_category), in its order: the ids are the same. */
    private static final String[] CATEGORIES = {"吃货", "情感", "女神", "生活", "运动", "电影", "读书", "动漫", "社团",
            "出行", "逗比", "其他"};
    private static final int[] CATEGORY_COLORS = {0xE57373, 0xFFB74D, 0x9575CD, 0x64B5F6, 0x4DB6AC, 0x81C784,
            0xF06292, 0xA1887F, 0x7986CB, 0x4FC3F7, 0xFFD54F, 0x90A4AE};
    private static final int TOPIC_DELETED = 2, TOPIC_OFFICIAL = 3;
    private static ZaldarioServer sShared;

    /** Where a reply goes wrong: the code (and debug text) put into common_resp. */
    private static final class Fail extends RuntimeException {
        final ErrorCode code;
        Fail(ErrorCode code) { super(code.name()); this.code = code; }
    }

    /** A stored report: who sent it and what it said. */
    public record Report(long userId, UserReportReq req) {}

    private static final class User {
        long id, birthday, flag;
        int gender = 1;
        String phone, session = "", nick = "", head = "", desc = "", org = "", tags = "", interest = "";
        final Map<Long, Long> follows = new LinkedHashMap<>();
        final Map<Long, String> remarks = new HashMap<>();
    }

    private static final class Blog {
        long id, userId, time, topicId, flag;
        int lat, lon;
        String content, city, poi;
        List<String> pics;
        final Map<Long, Long> likes = new LinkedHashMap<>();
        final List<Reply> replies = new ArrayList<>(); // newest first
    }

    private static final class Topic {
        long id, ownerId, time, flag;
        int lat, lon, category;
        boolean banner, recommend;
        String name, desc, city, poi;
        List<String> pics;
        final Map<Long, Long> members = new LinkedHashMap<>();
    }

    private static final class Play {
        long id, sponsorId, time, begin;
        int maxNum, lat, lon;
        PlayType type;
        String name, desc, address, city, pic;
        final Map<Long, Long> attend = new LinkedHashMap<>();
        final List<Reply> replies = new ArrayList<>(); // newest first
    }

    private final ServerSocket mMain, mPic;
    private final HttpServer mHttp;
    private final Set<Socket> mOpen = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean mStopped, mDown;

    private long mNextId = 1000, mLastTime;
    private final Random mRandom = new Random();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, User> mByPhone = new HashMap<>();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<Long, Blog> mBlogs = new LinkedHashMap<>();
    private final Map<Long, Topic> mTopics = new LinkedHashMap<>();
    private final Map<Long, Play> mPlays = new LinkedHashMap<>();
    private final Map<Long, byte[]> mPics = new HashMap<>();
    private final List<String> mCategoryPics = new ArrayList<>();
    private final List<Affair> mAffairs = new ArrayList<>();
    private final List<Report> mReports = new ArrayList<>();

    /** Starts on the given ports of 127.0.0.1; 0 picks a free port. */
    public ZaldarioServer(int mainPort, int picPort, int httpPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        mMain = listen(lo, mainPort);
        mPic = listen(lo, picPort);
        mHttp = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        mHttp.createContext("/pic/", ex -> {
            Matcher m = Pattern.compile("/pic/(\\d+)").matcher(ex.getRequestURI().getPath());
            byte[] data = m.lookingAt() ? picture(Long.parseLong(m.group(1))) : null;
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
            }
            ex.close();
        });
        mHttp.start();
        for (int c : CATEGORY_COLORS) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            long id = nextId();
            mPics.put(id, png.toByteArray());
            mCategoryPics.add(picUrl(id));
        }
        accept(mMain);
        accept(mPic);
    }

    /** Starts on free ports. */
    public static ZaldarioServer start() throws IOException {
        return new ZaldarioServer(0, 0, 0);
    }

    /**
     * One server per JVM for tests: the app's CsMessageThread keeps the host and port it read on its
     * first request, so after stop() this starts a new server on the same ports.
     */
    public static synchronized ZaldarioServer shared() throws IOException {
        if (sShared == null) sShared = start();
        else if (sShared.mStopped) sShared = new ZaldarioServer(sShared.mainPort(), sShared.picPort(), sShared.httpPort());
        return sShared;
    }

    public static void main(String[] args) throws Exception {
        int main = args.length > 0 ? Integer.parseInt(args[0]) : 9124;
        ZaldarioServer s = new ZaldarioServer(main, args.length > 1 ? Integer.parseInt(args[1]) : main + 1,
                args.length > 2 ? Integer.parseInt(args[2]) : main + 2);
        System.out.println("ZaldarioServer on 127.0.0.1 main:" + s.mainPort() + " pic:" + s.picPort() + " http:" + s.httpPort());
        Thread.currentThread().join();
    }

    public int mainPort() { return mMain.getLocalPort(); }
    public int picPort() { return mPic.getLocalPort(); }
    public int httpPort() { return mHttp.getAddress().getPort(); }

    public void stop() {
        mStopped = true;
        try { mMain.close(); mPic.close(); } catch (IOException e) { }
        mHttp.stop(0);
        synchronized (mOpen) {
            for (Socket s : mOpen) try { s.close(); } catch (IOException e) { }
        }
    }

    /** While down, every connection is dropped unanswered and the data is kept, as if the backend were unreachable. */
    public void setDown(boolean down) {
        mDown = down;
        synchronized (mOpen) {
            for (Socket s : mOpen) try { s.close(); } catch (IOException e) { }
        }
    }

    // ---- accessors for tests ----

    public synchronized void setAdmin(long userId, boolean admin) {
        User u = mUsers.get(userId);
        long bit = 1L << UserFlag.USER_FLAG_ADMIN.getNumber();
        u.flag = admin ? u.flag | bit : u.flag & ~bit;
    }

    /** Puts a topic into one of the fixed categories (1-based, as in GET_TOPIC_CATEGROY). */
    public synchronized void setTopicCategory(long topicId, int category) { mTopics.get(topicId).category = category; }

    public synchronized String lastCode(String phone) { return mCodes.get(phone(phone)); }
    public synchronized long userId(String phone) { User u = mByPhone.get(phone(phone)); return u == null ? 0 : u.id; }
    public synchronized GetProfileResp profile(long userId) { return profile(mUsers.get(userId), mUsers.get(userId)).build(); }
    public synchronized List<BlogDetail> blogs(long userId) { return map(newest(mBlogs.values()), b -> b.userId == userId, b -> blog(userId, b)); }
    public synchronized List<TopicDetail> topics() { return map(newest(mTopics.values()), this::live, t -> topic(t.ownerId, t, Map.of())); }
    public synchronized List<PlayDetail> plays() { return map(newest(mPlays.values()), p -> true, p -> play(p.sponsorId, p)); }
    public synchronized List<Affair> affairs(long userId) { return map(mAffairs, a -> a.getUserId() == userId, a -> a); }
    public synchronized List<Report> reports() { return new ArrayList<>(mReports); }
    public synchronized byte[] picture(long picId) { return mPics.get(picId); }

    // ---- network ----

    private static ServerSocket listen(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(lo, port));
        return s;
    }

    private void accept(ServerSocket server) {
        daemon(() -> {
            while (!mStopped) {
                try {
                    Socket s = server.accept();
                    mOpen.add(s);
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ZaldarioServer");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s) {
            if (mDown) return;
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                CsMessage req = CsMessage.parseFrom(frame);
                byte[] pic = null;
                if (req.getCmd() == Command.UPLOAD_PIC_REQ) {
                    pic = new byte[Math.max(0, req.getUploadPicReq().getPicSize())];
                    in.readFully(pic);
                }
                byte[] resp = reply(req, pic).toByteArray();
                // header and body in one write: the app reads the length with a single read()
                out.write(ByteBuffer.allocate(4 + resp.length).putInt(resp.length).put(resp).array());
                out.flush();
            }
        } catch (IOException e) {
            // the peer closed the connection
        } finally {
            mOpen.remove(s);
        }
    }

    // ---- requests ----

    /** Answers one request (an UPLOAD_PIC_REQ takes its picture bytes through the sockets only). */
    public synchronized CsMessage handle(CsMessage req) {
        return reply(req, null);
    }

    private synchronized CsMessage reply(CsMessage req, byte[] pic) {
        Command cmd = Command.forNumber(req.getCmd().getNumber() + 1);
        CsMessage.Builder r = CsMessage.newBuilder().setCmd(cmd == null ? Command.CLIENT_ERROR : cmd);
        if (req.hasAsyncNumber()) r.setAsyncNumber(req.getAsyncNumber());
        r.getCommonRespBuilder().setResult(ErrorCode.SUCCEED).setError("");
        try {
            dispatch(req, r, pic);
        } catch (Fail f) {
            CsMessage.Builder e = CsMessage.newBuilder().setCmd(r.getCmd());
            if (req.hasAsyncNumber()) e.setAsyncNumber(req.getAsyncNumber());
            e.getCommonRespBuilder().setResult(f.code).setError(f.getMessage());
            return e.build();
        }
        return r.build();
    }

    private void dispatch(CsMessage req, CsMessage.Builder r, byte[] pic) {
        switch (req.getCmd()) {
            case GET_VERIFYCODE_REQ: {
                String phone = phone(req.getGetVerifycodeReq().getAccount());
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mCodes.put(phone, code);
                System.out.println("ZaldarioServer: verify code for " + phone + " is " + code);
                r.getGetVerifycodeRespBuilder().setVerifyCode(code);
                return;
            }
            case REGISTER_VERIFY_REQ: {
                RegisterVerifyReq q = req.getRegisterVerifyReq();
                String phone = phone(q.getAccount());
                if (mByPhone.containsKey(phone)) throw new Fail(ErrorCode.ERR_RECORD_EXIST);
                checkCode(phone, q.getVerifycode());
                User u = new User();
                u.id = nextId();
                u.phone = phone;
                mUsers.put(u.id, u);
                mByPhone.put(phone, u);
                session(u, r);
                return;
            }
            case LOGIN_REQ: {
                String phone = phone(req.getLoginReq().getAccount());
                checkCode(phone, req.getLoginReq().getVerifycode());
                User u = mByPhone.get(phone);
                if (u == null) throw new Fail(ErrorCode.ERR_ACCOUNT_NOT_EXIST);
                session(u, r);
                return;
            }
            default:
        }
        User me = mUsers.get(req.getUserId());
        if (me == null || me.session.isEmpty() || !me.session.equals(req.getSessionKey())) {
            throw new Fail(ErrorCode.ERR_INCORRECT_SESSION);
        }
        switch (req.getCmd()) {
            case UPLOAD_PIC_REQ: {
                if (pic == null || pic.length == 0) throw new Fail(ErrorCode.ERR_APP_NO_PIC_CONTENT);
                long id = nextId();
                mPics.put(id, pic);
                if (req.getUploadPicReq().getPicPurpose() == PicPurpose.PIC_FOR_HEAD) me.head = picUrl(id);
                r.getUploadPicRespBuilder().setPicId(id).setPicUrl(picUrl(id));
                return;
            }
            case SET_PROFILE_REQ: {
                SetProfileReq q = req.getSetProfileReq();
                if (q.hasNickname()) {
                    String nick = q.getNickname().trim();
                    for (User o : mUsers.values()) {
                        if (o != me && !nick.isEmpty() && o.nick.equals(nick)) throw new Fail(ErrorCode.ERR_USED_NICKNAME);
                    }
                    me.nick = nick;
                }
                if (q.hasGender()) me.gender = q.getGender().getNumber();
                if (q.hasBirthday()) me.birthday = q.getBirthday();
                if (q.hasIdentityDesc()) me.desc = q.getIdentityDesc();
                if (q.hasOrgName()) me.org = q.getOrgName();
                if (q.hasTags()) me.tags = q.getTags();
                if (q.hasInterest()) me.interest = q.getInterest();
                return;
            }
            case GET_PROFILE_REQ: {
                long id = req.getGetProfileReq().getUserId();
                r.setGetProfileResp(profile(me, id == 0 ? me : user(id)));
                return;
            }
            case GET_USER_GENERAL_REQ: {
                GetUserGeneralResp.Builder b = r.getGetUserGeneralRespBuilder();
                for (long id : req.getGetUserGeneralReq().getUserIdList()) {
                    if (mUsers.containsKey(id)) b.addUser(general(mUsers.get(id)));
                }
                return;
            }
            case GET_CHAT_TOKEN_REQ:
                r.getGetChatTokenRespBuilder().setToken(chatToken(me));
                return;
            case USER_REPORT_REQ:
                mReports.add(new Report(me.id, req.getUserReportReq()));
                return;
            case FOLLOW_USER_REQ: {
                FollowUserReq q = req.getFollowUserReq();
                User u = user(q.getUserId());
                if (u == me) throw new Fail(ErrorCode.ERR_APP_INVALID_PARAMETER);
                if (q.getFollow()) {
                    follow(me, u);
                    if (q.hasRemarkName()) me.remarks.put(u.id, q.getRemarkName());
                } else {
                    me.follows.remove(u.id);
                }
                r.getFollowUserRespBuilder().setUserId(u.id).setCurrentFollow(me.follows.containsKey(u.id));
                return;
            }
            case FOLLOW_FRIENDS_REQ: {
                // follows the six newest other users
                List<User> others = map(newest(mUsers.values()), u -> u != me, u -> u);
                for (User u : others.subList(0, Math.min(6, others.size()))) follow(me, u);
                return;
            }
            case GET_RELATION_LIST_REQ: {
                GetRelationListReq q = req.getGetRelationListReq();
                User u = q.getUserId() == 0 ? me : user(q.getUserId());
                Set<User> list = new LinkedHashSet<>();
                if (q.getNeedFollows()) list.addAll(map(newest(u.follows.keySet()), id -> true, mUsers::get));
                if (q.getNeedFans()) list.addAll(map(newest(mUsers.values()), f -> f.follows.containsKey(u.id), f -> f));
                GetRelationListResp.Builder b = r.getGetRelationListRespBuilder();
                for (User x : list) b.addRelation(relation(me, x));
                return;
            }
            case SEARCH_USER_REQ: {
                String key = req.getSearchUserReq().getOpts().trim();
                r.getSearchUserRespBuilder().addAllUser(map(newest(mUsers.values()), u -> !key.isEmpty()
                        && (u.nick.contains(key) || u.phone.equals(key) || String.valueOf(u.id).equals(key)), this::general));
                return;
            }
            case POST_BLOG_REQ: {
                PostBlogReq q = req.getPostBlogReq();
                if (q.getTopicId() != 0) {
                    Topic t = topic(q.getTopicId());
                    if (!live(t)) throw new Fail(ErrorCode.ERR_NOT_IN_CACHE);
                    if (isSet(t.flag, TOPIC_OFFICIAL) && !isAdmin(me)) throw new Fail(ErrorCode.ERR_APP_POST_IN_OFFICIAL);
                }
                if (q.getBlogContent().trim().isEmpty() && q.getBlogPicIdCount() == 0) {
                    throw new Fail(ErrorCode.ERR_SHARE_BLOG_CONTENT_EMPTY);
                }
                Blog b = new Blog();
                b.id = nextId();
                b.userId = me.id;
                b.time = now();
                b.topicId = q.getTopicId();
                b.flag = q.getBlogFlag();
                b.content = q.getBlogContent();
                b.pics = picUrls(q.getBlogPicIdList());
                b.lat = q.getLatitude();
                b.lon = q.getLongitude();
                b.city = q.getCityName();
                b.poi = q.getPoiName();
                mBlogs.put(b.id, b);
                r.getPostBlogRespBuilder().setBlogId(b.id);
                return;
            }
            case GET_BLOG_LIST_REQ: {
                GetBlogListReq q = req.getGetBlogListReq();
                GetBlogListResp.Builder b = r.getGetBlogListRespBuilder();
                if (q.getBlogIdCount() > 0) {
                    for (long id : q.getBlogIdList()) if (mBlogs.containsKey(id)) b.addBlog(blog(me.id, mBlogs.get(id)));
                    return;
                }
                b.addAllBlog(page(map(newest(mBlogs.values()), x -> (q.getUserId() == 0 || x.userId == q.getUserId())
                        && (!q.hasInterest() || interests(mUsers.get(x.userId)).contains(q.getInterest())), x -> blog(me.id, x)),
                        BlogDetail::getBlogTime, q.getBeforeTime(), BlogDetail.getDefaultInstance()));
                return;
            }
            case GET_BLOG_ID_LIST_REQ: {
                GetBlogIdListReq q = req.getGetBlogIdListReq();
                GetBlogIdListResp.Builder b = r.getGetBlogIdListRespBuilder();
                List<Blog> fresh = map(newest(mBlogs.values()), x -> x.time > q.getBeginTime(), x -> x);
                for (Blog x : fresh) b.addBlogId(BlogIdInfo.newBuilder().setBlogId(x.id).setBlogFrom(from(me, x)));
                for (Blog x : fresh.subList(0, Math.min(PAGE, fresh.size()))) b.addBlog(blog(me.id, x));
                for (long id : q.getRefreshBlogIdList()) if (mBlogs.containsKey(id)) b.addRefreshBlog(blog(me.id, mBlogs.get(id)));
                b.setEndTime(fresh.isEmpty() ? q.getBeginTime() : fresh.get(0).time);
                return;
            }
            case GET_BLOG_LIST2_REQ: {
                GetBlogList2Req q = req.getGetBlogList2Req();
                Predicate<Blog> which;
                if (q.getTopicId() != 0) which = x -> x.topicId == q.getTopicId();
                else if (q.getType() == BlogListType.BLOG_LIST_FOLLOW) which = x -> x.userId == me.id || me.follows.containsKey(x.userId);
                else if (q.getType() == BlogListType.BLOG_LIST_RECOMMEND) which = x -> mTopics.containsKey(x.topicId)
                        && live(mTopics.get(x.topicId)) && (mTopics.get(x.topicId).recommend || mTopics.get(x.topicId).members.containsKey(me.id));
                else which = x -> true;
                List<BlogDetail> all = map(newest(mBlogs.values()), which, x -> blog(me.id, x));
                List<BlogDetail> page = page(all, BlogDetail::getBlogTime, q.getBeforeTime(), BlogDetail.getDefaultInstance());
                r.getGetBlogList2RespBuilder().addAllBlog(page).setTotalBlogCount(all.size())
                        .setUpdateTime(lastTime(page, BlogDetail::getBlogTime, q.getBeforeTime()));
                return;
            }
            case GET_BLOG_DETAIL_REQ:
                r.getGetBlogDetailRespBuilder().setBlogDetail(blog(me.id, blog(req.getGetBlogDetailReq().getBlogId())));
                return;
            case LIKE_BLOG_REQ: {
                LikeBlogReq q = req.getLikeBlogReq();
                Blog b = blog(q.getBlogId());
                if (!q.getLike()) {
                    b.likes.remove(me.id);
                } else if (!b.likes.containsKey(me.id)) {
                    b.likes.put(me.id, now());
                    affair(b.userId, me, AffairType.AFFAIR_TYPE_BLOG_LIKE, b.id, 0, b.content, first(b.pics), "");
                }
                r.getLikeBlogRespBuilder().setBlogId(b.id).setCurrentLike(b.likes.containsKey(me.id));
                return;
            }
            case REPLY_BLOG_REQ: {
                ReplyBlogReq q = req.getReplyBlogReq();
                Blog b = blog(q.getBlogId());
                if (q.getReplyContent().trim().isEmpty()) throw new Fail(ErrorCode.ERR_SHARE_BLOG_CONTENT_EMPTY);
                Reply p = reply(me, b.id, q.getReplyContent(), q.getToReplyId(), q.getToUserId(),
                        q.getLatitude(), q.getLongitude(), q.getCityName(), q.getPoiName());
                b.replies.add(0, p);
                for (long to : new LinkedHashSet<>(List.of(b.userId, q.getToUserId()))) {
                    affair(to, me, AffairType.AFFAIR_TYPE_BLOG_REPLY, b.id, p.getReplyId(), b.content, first(b.pics), p.getReplyContent());
                }
                r.getReplyBlogRespBuilder().setReplyId(p.getReplyId());
                return;
            }
            case GET_BLOG_REPLY_LIST_REQ: {
                GetBlogReplyListReq q = req.getGetBlogReplyListReq();
                r.getGetBlogReplyListRespBuilder().addAllReply(page(blog(q.getBlogId()).replies, Reply::getReplyTime,
                        q.getBeforeTime(), Reply.getDefaultInstance()));
                return;
            }
            case GET_BLOG_LIKE_LIST_REQ: {
                GetBlogLikeListReq q = req.getGetBlogLikeListReq();
                r.getGetBlogLikeListRespBuilder().addAllLike(page(likes(blog(q.getBlogId())), BlogLike::getLikeTime,
                        q.getBeforeTime(), BlogLike.getDefaultInstance()));
                return;
            }
            case CREATE_TOPIC_REQ: {
                CreateTopicReq q = req.getCreateTopicReq();
                String name = q.getTopicName().trim();
                if (name.isEmpty()) throw new Fail(ErrorCode.ERR_APP_FIELD_TOO_SHORT);
                for (Topic o : mTopics.values()) if (live(o) && o.name.equals(name)) throw new Fail(ErrorCode.ERR_APP_USED_NAME);
                Topic t = new Topic();
                t.id = nextId();
                t.ownerId = me.id;
                t.time = now();
                t.name = name;
                t.desc = q.getTopicDesc();
                t.pics = picUrls(q.getPicIdList());
                t.lat = q.getLatitude();
                t.lon = q.getLongitude();
                t.city = q.getCityName();
                t.poi = q.getPoiName();
                t.members.put(me.id, t.time);
                mTopics.put(t.id, t);
                r.getCreateTopicRespBuilder().setTopicId(t.id);
                return;
            }
            case SET_TOPIC_REQ: {
                SetTopicReq q = req.getSetTopicReq();
                Topic t = topic(q.getTopicId());
                if (t.ownerId != me.id && !isAdmin(me)) throw new Fail(ErrorCode.ERR_SYS_UNKNOWN);
                if (q.hasTopicDesc()) t.desc = q.getTopicDesc();
                if (q.getPicIdCount() > 0) t.pics = picUrls(q.getPicIdList());
                if (q.hasLatitude()) { t.lat = q.getLatitude(); t.lon = q.getLongitude(); }
                if (q.hasCityName()) t.city = q.getCityName();
                if (q.hasPoiName()) t.poi = q.getPoiName();
                return;
            }
            case GET_TOPIC_LIST_REQ: {
                GetTopicListReq q = req.getGetTopicListReq();
                long uid = q.getUserId() == 0 ? me.id : q.getUserId();
                Map<Long, Long> read = new HashMap<>();
                for (LastReadBlog l : q.getLastBlogList()) read.put(l.getTopicId(), l.getBlogId());
                // banner, liked, own and guessed topics come whole; the rest by pages, the last one ended by
                // an id-0 item (not the first recommended page, which the home screen shows as it is)
                Predicate<Topic> which = t -> true;
                boolean whole = true;
                switch (q.getType()) {
                    case TOPIC_LIST_BANNER: which = t -> t.banner; break;
                    case TOPIC_LIST_USER_LIKE: which = t -> t.members.containsKey(uid); break;
                    case TOPIC_LIST_USER_OWN: which = t -> t.ownerId == uid; break;
                    case TOPIC_LIST_GUESS: which = t -> !t.members.containsKey(me.id); break;
                    case TOPIC_LIST_RECOMMEND: which = t -> t.recommend; whole = false; break;
                    case TOPIC_LIST_CATEGROY: which = t -> t.category == q.getCategroyId(); whole = false; break;
                    default: whole = false;
                }
                List<TopicDetail> all = map(newest(mTopics.values()), which.and(this::live), t -> topic(me.id, t, read));
                List<TopicDetail> page = whole ? all : page(all, TopicDetail::getCreateTime, q.getBeforeTime(),
                        q.getType() == TopicListType.TOPIC_LIST_RECOMMEND && q.getBeforeTime() == 0 ? null : TopicDetail.getDefaultInstance());
                r.getGetTopicListRespBuilder().addAllTopic(page)
                        .setUpdateTime(lastTime(page, TopicDetail::getCreateTime, q.getBeforeTime()));
                return;
            }
            case GET_TOPIC_CATEGROY_REQ: {
                GetTopicCategroyResp.Builder b = r.getGetTopicCategroyRespBuilder();
                for (int i = 0; i < CATEGORIES.length; i++) {
                    b.addCategroy(General.newBuilder().setId(i + 1).setName(CATEGORIES[i]).setPicUrl(mCategoryPics.get(i)));
                }
                return;
            }
            case SEARCH_TOPIC_REQ: {
                SearchTopicReq q = req.getSearchTopicReq();
                SearchTopicResp.Builder b = r.getSearchTopicRespBuilder();
                if (q.getTopicId() != 0) {
                    if (mTopics.containsKey(q.getTopicId())) b.addTopic(topic(me.id, mTopics.get(q.getTopicId()), Map.of()));
                    return;
                }
                String key = q.getTopicName().trim();
                List<TopicDetail> found = map(newest(mTopics.values()), t -> live(t) && !key.isEmpty() && t.name.contains(key)
                        && (q.getBeforeTopicId() == 0 || t.id < q.getBeforeTopicId()), t -> topic(me.id, t, Map.of()));
                b.addAllTopic(found.subList(0, Math.min(PAGE, found.size())));
                if (!found.isEmpty() && found.size() <= PAGE) b.addTopic(TopicDetail.getDefaultInstance());
                return;
            }
            case LIKE_TOPIC_REQ: {
                LikeTopicReq q = req.getLikeTopicReq();
                Topic t = topic(q.getTopicId());
                if (!q.getLike()) {
                    t.members.remove(me.id);
                } else if (!t.members.containsKey(me.id)) {
                    t.members.put(me.id, now());
                    affair(t.ownerId, me, AffairType.AFFAIR_TYPE_TOPIC_LIKE, t.id, 0, t.name, first(t.pics), "");
                }
                r.getLikeTopicRespBuilder().setTopicId(t.id).setCurrentLike(t.members.containsKey(me.id));
                return;
            }
            case GET_TOPIC_USER_LIST_REQ: {
                GetTopicUserListReq q = req.getGetTopicUserListReq();
                List<Long> ids = newest(topic(q.getTopicId()).members.keySet());
                int from = q.getLastUserId() == 0 ? 0 : ids.indexOf(q.getLastUserId()) + 1;
                List<Long> rest = ids.subList(from, ids.size());
                GetTopicUserListResp.Builder b = r.getGetTopicUserListRespBuilder();
                for (long id : rest.subList(0, Math.min(PAGE, rest.size()))) b.addUser(general(mUsers.get(id)));
                if (rest.size() <= PAGE) b.addUser(General.getDefaultInstance());
                return;
            }
            case RECOMMEND_TOPIC_REQ:
            case BANNER_TOPIC_REQ:
            case OFFICIAL_TOPIC_REQ:
            case DELETE_TOPIC_REQ: {
                if (!isAdmin(me)) throw new Fail(ErrorCode.ERR_SYS_UNKNOWN);
                Topic t = topic(req.getOperateTopicReq().getTopicId());
                boolean set = req.getOperateTopicReq().getSetFlag();
                if (req.getCmd() == Command.RECOMMEND_TOPIC_REQ) t.recommend = set;
                else if (req.getCmd() == Command.BANNER_TOPIC_REQ) t.banner = set;
                else t.flag = setBit(t.flag, req.getCmd() == Command.OFFICIAL_TOPIC_REQ ? TOPIC_OFFICIAL : TOPIC_DELETED, set);
                r.getCommonRespBuilder().setError(set ? "1" : "0");
                return;
            }
            case POST_PLAY_REQ: {
                PostPlayReq q = req.getPostPlayReq();
                if (q.getPlayName().trim().isEmpty()) throw new Fail(ErrorCode.ERR_APP_FIELD_TOO_SHORT);
                Play p = new Play();
                p.id = nextId();
                p.sponsorId = me.id;
                p.time = now();
                p.begin = q.getBeginTime();
                p.type = q.getPlayType();
                p.name = q.getPlayName();
                p.desc = q.getPlayDesc();
                p.pic = first(picUrls(q.hasPicId() ? List.of(q.getPicId()) : List.of()));
                p.address = q.getAddress();
                p.city = q.getCityName();
                p.lat = q.getLatitude();
                p.lon = q.getLongitude();
                p.maxNum = q.getMaxNum();
                mPlays.put(p.id, p);
                r.getPostPlayRespBuilder().setPlayId(p.id);
                return;
            }
            case GET_PLAY_LIST_REQ: {
                GetPlayListReq q = req.getGetPlayListReq();
                PlayType type = q.getPlayType();
                Predicate<Play> which;
                if (type == PlayType.PLAY_TYPE_USER_SPONSOR) {
                    long uid = q.getUserId() == 0 ? me.id : q.getUserId();
                    which = p -> p.sponsorId == uid;
                } else {
                    which = p -> (type == PlayType.PLAY_TYPE_ALL || type == PlayType.PLAY_TYPE_SUGGEST || p.type == type)
                            && (q.getCityName().isEmpty() || p.city.isEmpty() || p.city.equals(q.getCityName()));
                }
                List<PlayDetail> all = map(newest(mPlays.values()), which, p -> play(me.id, p));
                r.getGetPlayListRespBuilder().setTotalPlayCount(all.size())
                        .addAllPlay(page(all, PlayDetail::getCreateTime, q.getBeforeTime(), PlayDetail.getDefaultInstance()));
                return;
            }
            case GET_PLAY_DETAIL_REQ:
                r.getGetPlayDetailRespBuilder().setPlay(play(me.id, play(req.getGetPlayDetailReq().getPlayId())));
                return;
            case ATTEND_PLAY_REQ: {
                AttendPlayReq q = req.getAttendPlayReq();
                Play p = play(q.getPlayId());
                if (q.getAttend() != p.attend.containsKey(me.id)) {
                    if (q.getAttend()) p.attend.put(me.id, now());
                    else p.attend.remove(me.id);
                    affair(p.sponsorId, me, q.getAttend() ? AffairType.AFFAIR_TYPE_PLAY_ATTEND : AffairType.AFFAIR_TYPE_PLAY_QUIT,
                            p.id, 0, p.name, p.pic, "");
                }
                r.getAttendPlayRespBuilder().setCurrentAttend(p.attend.containsKey(me.id));
                return;
            }
            case REPLY_PLAY_REQ: {
                ReplyPlayReq q = req.getReplyPlayReq();
                Play p = play(q.getPlayId());
                Reply rp = reply(me, p.id, q.getReplyContent(), q.getToReplyId(), q.getToUserId(),
                        q.getLatitude(), q.getLongitude(), q.getCityName(), q.getPoiName());
                p.replies.add(0, rp);
                for (long to : new LinkedHashSet<>(List.of(p.sponsorId, q.getToUserId()))) {
                    affair(to, me, AffairType.AFFAIR_TYPE_PLAY_REPLY, p.id, rp.getReplyId(), p.name, p.pic, rp.getReplyContent());
                }
                r.getReplyPlayRespBuilder().setReplyId(rp.getReplyId());
                return;
            }
            case GET_PLAY_REPLY_LIST_REQ: {
                GetPlayReplyListReq q = req.getGetPlayReplyListReq();
                r.getGetPlayReplyListRespBuilder().addAllReply(page(play(q.getPlayId()).replies, Reply::getReplyTime,
                        q.getBeforeTime(), Reply.getDefaultInstance()));
                return;
            }
            case GET_AFFAIR_LIST_REQ: {
                long last = req.getGetAffairListReq().getLastAffairId();
                List<Affair> list = map(mAffairs, a -> a.getUserId() == me.id && a.getAffairId() > last, a -> a);
                List<Affair> page = new ArrayList<>(list.subList(0, Math.min(PAGE, list.size())));
                Collections.reverse(page);
                r.getGetAffairListRespBuilder().addAllAffair(page);
                return;
            }
            default:
                throw new Fail(ErrorCode.ERR_UNSUPPORT_CMD);
        }
    }

    // ---- rules and builders ----

    private long nextId() { return ++mNextId; }

    /** Milliseconds, strictly increasing, so time cursors never tie. */
    private long now() { return mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1); }

    private String picUrl(long id) { return "http://127.0.0.1:" + httpPort() + "/pic/" + id; }

    private List<String> picUrls(List<Long> ids) { return map(ids, mPics::containsKey, this::picUrl); }

    private static String phone(String account) { return account.startsWith("+86-") ? account.substring(4) : account; }

    private void checkCode(String phone, String code) {
        if (!code.equals(mCodes.get(phone))) throw new Fail(ErrorCode.ERR_INVALID_VERIFYCODE);
    }

    private void session(User u, CsMessage.Builder r) {
        u.session = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        r.setUserId(u.id).setSessionKey(u.session);
    }

    /** Token of the in-process chat stand-in: "uid:" and the chat user id (see RongIMClient's header). */
    private String chatToken(User u) {
        return "uid:" + u.id + "_idc";
    }

    private User user(long id) {
        User u = mUsers.get(id);
        if (u == null) throw new Fail(ErrorCode.ERR_ACCOUNT_NOT_EXIST);
        return u;
    }

    private Blog blog(long id) {
        Blog b = mBlogs.get(id);
        if (b == null) throw new Fail(ErrorCode.ERR_NOT_IN_CACHE);
        return b;
    }

    private Topic topic(long id) {
        Topic t = mTopics.get(id);
        if (t == null) throw new Fail(ErrorCode.ERR_NOT_IN_CACHE);
        return t;
    }

    private Play play(long id) {
        Play p = mPlays.get(id);
        if (p == null) throw new Fail(ErrorCode.ERR_NOT_IN_CACHE);
        return p;
    }

    private boolean live(Topic t) { return t != null && !isSet(t.flag, TOPIC_DELETED); }
    private static boolean isSet(long flags, int bit) { return (flags & (1L << bit)) != 0; }
    private static long setBit(long flags, int bit, boolean on) { return on ? flags | (1L << bit) : flags & ~(1L << bit); }
    private static boolean isAdmin(User u) { return isSet(u.flag, UserFlag.USER_FLAG_ADMIN.getNumber()); }
    private static String first(List<String> l) { return l.isEmpty() ? "" : l.get(0); }
    private static List<String> interests(User u) { return Arrays.asList(u.interest.split("#")); }

    private static <T> List<T> newest(Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }

    private static <T, R> List<R> map(Collection<T> c, Predicate<T> which, java.util.function.Function<T, R> f) {
        return c.stream().filter(which).map(f).collect(Collectors.toList());
    }

    /**
     * One page of a newest-first list: the items older than before (all when before is 0); the
     * last page ends with end (the id-0 item the app drops), unless end is null.
     */
    private static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time, long before, T end) {
        List<T> older = map(newestFirst, x -> before <= 0 || time.applyAsLong(x) < before, x -> x);
        List<T> out = new ArrayList<>(older.subList(0, Math.min(PAGE, older.size())));
        if (older.size() <= PAGE && end != null) out.add(end);
        return out;
    }

    private static <T> long lastTime(List<T> page, ToLongFunction<T> time, long before) {
        for (int i = page.size() - 1; i >= 0; i--) if (time.applyAsLong(page.get(i)) != 0) return time.applyAsLong(page.get(i));
        return before;
    }

    private void follow(User me, User u) {
        if (me.follows.containsKey(u.id)) return;
        me.follows.put(u.id, now());
        String[] tags = (me.tags + "|").split("\\|", -1);
        affair(u.id, me, AffairType.AFFAIR_TYPE_USER_FOLLOW, me.id, 0,
                me.gender + "|" + me.org + "|" + (tags.length > 1 ? tags[1] : ""), me.head, "");
    }

    private void affair(long to, User from, AffairType type, long mainId, long subId, String refer, String pic, String content) {
        if (to == from.id || !mUsers.containsKey(to)) return;
        mAffairs.add(Affair.newBuilder().setAffairId(nextId()).setUserId(to).setAffairType(type).setFromUserId(from.id)
                .setFromUserName(from.nick).setFromUserHeadPicUrl(from.head).setMainId(mainId).setSubId(subId)
                .setReferDesc(refer).setPicUrl(pic).setAffairContent(content).setCreateTime(now()).build());
    }

    private Reply reply(User me, long mainId, String content, long toReply, long toUser, int lat, int lon, String city, String poi) {
        Reply.Builder b = Reply.newBuilder().setReplyId(nextId()).setMainId(mainId).setUserId(me.id).setUserName(me.nick)
                .setUserHeadPicUrl(me.head).setToReplyId(toReply).setToUserId(toUser).setReplyContent(content)
                .setReplyTime(now()).setLatitude(lat).setLongitude(lon).setCityName(city).setPoiName(poi);
        User to = mUsers.get(toUser);
        if (to != null) b.setToUserName(to.nick).setToUserHeadPicUrl(to.head);
        return b.build();
    }

    private General general(User u) {
        return General.newBuilder().setId(u.id).setName(u.nick).setPicUrl(u.head).setDesc(u.desc)
                .setType(u.gender).setTag(u.tags).build();
    }

    private General general(Topic t) {
        return General.newBuilder().setId(t.id).setName(t.name).setPicUrl(first(t.pics)).setDesc(t.desc).build();
    }

    /** "vocation|tag|org|interest", the author fields the blog screens split. */
    private static String blogTags(User u) {
        String[] t = (u.tags + "|").split("\\|", -1);
        return t[0] + "|" + (t.length > 2 ? t[1] : "") + "|" + u.org + "|" + u.interest;
    }

    private List<BlogLike> likes(Blog b) {
        return map(newest(b.likes.entrySet()), e -> true, e -> BlogLike.newBuilder().setUserId(e.getKey())
                .setUserName(mUsers.get(e.getKey()).nick).setUserHeadPicUrl(mUsers.get(e.getKey()).head).setLikeTime(e.getValue()).build());
    }

    private BlogDetail blog(long viewer, Blog b) {
        User u = mUsers.get(b.userId);
        Topic t = mTopics.get(b.topicId);
        BlogDetail.Builder d = BlogDetail.newBuilder().setBlogId(b.id).setUserId(u.id).setUserName(u.nick)
                .setUserHeadPicUrl(u.head).setUserDesc(u.desc).setBlogContent(b.content).addAllBlogPicUrl(b.pics)
                .setBlogTime(b.time).setBlogFlag(setBit(b.flag, BlogFlag.BLOG_FLAG_USER_FEMALE.getNumber(), u.gender == 2))
                .setCityName(b.city).setLatitude(b.lat).setLongitude(b.lon).setPoiName(b.poi)
                .setTotalReplyCount(b.replies.size()).addAllStaticReply(page(b.replies, Reply::getReplyTime, 0, Reply.getDefaultInstance()))
                .addAllMovingReply(b.replies.subList(0, Math.min(3, b.replies.size())))
                .setTotalLikeCount(b.likes.size()).addAllLike(page(likes(b), BlogLike::getLikeTime, 0, BlogLike.getDefaultInstance()))
                .setInLikeList(b.likes.containsKey(viewer)).setBlogTags(blogTags(u));
        if (t != null) {
            d.setTopicId(t.id).setTopicName(t.name).setTopicPicUrl(first(t.pics)).setInBanner(t.banner)
                    .setInRecommend(t.recommend).setIsTopicAdmin(t.ownerId == viewer);
        }
        return d.build();
    }

    private BlogFromType from(User me, Blog b) {
        User u = mUsers.get(b.userId);
        Topic t = mTopics.get(b.topicId);
        if (t != null && isSet(t.flag, TOPIC_OFFICIAL)) return BlogFromType.BLOG_FROM_OFFICIAL;
        if (u == me || me.follows.containsKey(u.id)) return BlogFromType.BLOG_FROM_FOLLOW;
        if (!me.org.isEmpty() && me.org.equals(u.org)) return BlogFromType.BLOG_FROM_ORG;
        for (String i : interests(me)) if (!i.isEmpty() && interests(u).contains(i)) return BlogFromType.BLOG_FROM_INTEREST;
        return BlogFromType.BLOG_FROM_NEAR;
    }

    private TopicDetail topic(long viewer, Topic t, Map<Long, Long> lastRead) {
        List<Blog> blogs = map(mBlogs.values(), b -> b.topicId == t.id, b -> b);
        return TopicDetail.newBuilder().setTopicId(t.id).setTopicName(t.name).addAllPicUrl(t.pics)
                .setOwnerUser(general(mUsers.get(t.ownerId))).setTopicDesc(t.desc).setCreateTime(t.time)
                .setCityName(t.city).setLatitude(t.lat).setLongitude(t.lon).setPoiName(t.poi).setTopicFlag(t.flag)
                .setTopicTag(t.category > 0 ? CATEGORIES[t.category - 1] : "").setTotalBlogCount(blogs.size())
                .setTotalLikeUserCount(t.members.size()).setInLikeList(t.members.containsKey(viewer))
                .setInBanner(t.banner).setInRecommend(t.recommend)
                .setNewBlogCount(lastRead.containsKey(t.id) ? map(blogs, b -> b.id > lastRead.get(t.id), b -> b).size() : 0)
                .build();
    }

    private PlayDetail play(long viewer, Play p) {
        User s = mUsers.get(p.sponsorId);
        PlayDetail.Builder d = PlayDetail.newBuilder().setPlayId(p.id).setPlayName(p.name).setPlayType(p.type)
                .setPlayDesc(p.desc).setPicUrl(p.pic).setSponsorId(s.id).setSponsorName(s.nick).setSponsorHeadPicUrl(s.head)
                .setBeginTime(p.begin).setCreateTime(p.time).setAddress(p.address).setCityName(p.city)
                .setLatitude(p.lat).setLongitude(p.lon).setMaxNum(p.maxNum).setTotalAttendNum(p.attend.size())
                .addAllAttendUser(map(newest(p.attend.keySet()), id -> true, id -> general(mUsers.get(id))))
                .addAttendUser(General.getDefaultInstance()).setIsAttend(p.attend.containsKey(viewer))
                .setTotalReplyNum(p.replies.size()).addAllReply(page(p.replies, Reply::getReplyTime, 0, Reply.getDefaultInstance()));
        return d.build();
    }

    private UserRelation relation(User me, User x) {
        return UserRelation.newBuilder().setUserId(x.id).setUserName(x.nick).setHeadPicUrl(x.head).setUserDesc(x.desc)
                .setGender(GenderType.forNumber(x.gender)).setTag(x.tags).setRemarkName(me.remarks.getOrDefault(x.id, ""))
                .setIsFollow(me.follows.containsKey(x.id)).setIsActiveFollow(me.follows.containsKey(x.id))
                .setFollowTime(me.follows.getOrDefault(x.id, 0L)).setIsFan(x.follows.containsKey(me.id))
                .setFanTime(x.follows.getOrDefault(me.id, 0L)).build();
    }

    private GetProfileResp.Builder profile(User me, User u) {
        GetProfileResp.Builder p = GetProfileResp.newBuilder().setUserId(u.id).setUserFlag(u.flag).setNickname(u.nick)
                .setMobileNumber(u.phone.matches("\\d{1,18}") ? Long.parseLong(u.phone) : 0).setHeadPicUrl(u.head)
                .setGender(GenderType.forNumber(u.gender)).setBirthday(u.birthday).setIdentityDesc(u.desc).setOrgName(u.org)
                .setTags(u.tags).setInterest(u.interest)
                .setTotalBlogCount(map(mBlogs.values(), b -> b.userId == u.id, b -> b).size())
                .setTotalFollowCount(u.follows.size())
                .setTotalFanCount(map(mUsers.values(), f -> f.follows.containsKey(u.id), f -> f).size())
                .setTotalOwnTopicCount(map(mTopics.values(), t -> live(t) && t.ownerId == u.id, t -> t).size())
                .setIsFollow(me.follows.containsKey(u.id)).setIsFan(u.follows.containsKey(me.id))
                .setRemarkName(me.remarks.getOrDefault(u.id, ""));
        if (u != me) {
            p.addAllSharedFollow(map(newest(me.follows.keySet()), u.follows::containsKey, id -> general(mUsers.get(id))));
            p.addAllSharedTopic(map(newest(mTopics.values()), t -> live(t) && t.members.containsKey(me.id)
                    && t.members.containsKey(u.id), this::general));
        }
        return p.addSharedFollow(General.getDefaultInstance()).addSharedTopic(General.getDefaultInstance());
    }
}
