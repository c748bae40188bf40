// Stand-in for the RongCloud IM client library (the RongIMLib 1.x calls the app makes): a small
// working chat service inside the process, for one device. Messages live in static memory that
// belongs to the app install: init() from another Application instance (a fresh install, e.g. the
// next Robolectric test) starts empty.
//
// TOKEN FORMAT (what the backend replacement's GET_CHAT_TOKEN must give in get_chat_token_resp.token):
//   "uid:" + chat user id, where the chat user id is the app user id followed by "_idc" ("_dev"
//   when PackageUtil.CHAT_DEV is true, which the code sets only for ENV 1 and 2). Example: user 42
//   gets the token "uid:42_idc". connect() with anything else fails with TOKEN_INCORRECT; connect()
//   before init() fails with NOT_INIT.
//
// Behaviour: connect() makes its client the connection of that user (a later connect of the same
// user replaces it; several users may be connected at once, so a test can connect a peer and send
// to the app's user) and reports CONNECTED to the status listener and onSuccess(user id) to the
// callback. sendMessage() stores the message in the sender's conversation (direction SEND) and a
// copy in the receiver's conversation (RECEIVE, unread + 1), calls back onSuccess with the stored
// message id, and hands the copy to the receiver's receive listener if the receiver is connected;
// when this client is not connected it calls back onError(-1, NOT_CONNECTED). A copy the receiver
// could not take (offline, or no listener yet) is handed to the first receive listener that
// receiver's client sets later, as the SDK delivers offline messages after connecting. Reading a
// conversation's newest page (getHistoryMessages with oldestMessageId <= 0) marks it read;
// clearMessages empties it; removeConversation drops it. Message ids count up from 1 across the
// device. disconnect() ends the connection without telling the status listener. All callbacks run
// on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {
    private static final String TOKEN_PREFIX = "uid:";
    private static Context sApp;
    private static String sAppKey;
    private static ConnectionStatusListener sStatusListener;
    private static final Map<String, RongIMClient> sOnline = new HashMap<String, RongIMClient>();
    /** Owner's chat user id to peer's id to that conversation. */
    private static final Map<String, Map<String, Box>> sStore = new HashMap<String, Map<String, Box>>();
    private static int sNextMessageId = 1;
    /** Receiver's chat user id to the messages its receive listener has not been handed yet. */
    private static final Map<String, List<Message>> sOffline = new HashMap<String, List<Message>>();

    private final String mUserId;
    private OnReceiveMessageListener mReceiveListener;

    private static final class Box {
        final List<Message> messages = new ArrayList<Message>(); // oldest first
        int unread;
    }

    private RongIMClient(String userId) {
        mUserId = userId;
    }

    public static synchronized void init(Context context, String appKey, int iconResId) {
        Context app = context.getApplicationContext();
        if (app != sApp) {
            sApp = app;
            sOnline.clear();
            sStore.clear();
            sOffline.clear();
            sNextMessageId = 1;
        }
        sAppKey = appKey;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        sStatusListener = listener;
    }

    public static RongIMClient connect(String token, final ConnectCallback callback) {
        final String userId = token != null && token.startsWith(TOKEN_PREFIX)
                ? token.substring(TOKEN_PREFIX.length()) : "";
        final RongIMClient client = new RongIMClient(userId);
        final ConnectCallback.ErrorCode error;
        synchronized (RongIMClient.class) {
            error = sAppKey == null ? ConnectCallback.ErrorCode.NOT_INIT
                    : userId.isEmpty() ? ConnectCallback.ErrorCode.TOKEN_INCORRECT : null;
            if (error == null) {
                sOnline.put(userId, client);
            }
        }
        post(() -> {
            if (error != null) {
                callback.onError(error);
                return;
            }
            ConnectionStatusListener listener = sStatusListener;
            if (listener != null) {
                listener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            }
            callback.onSuccess(userId);
        });
        return client;
    }

    public void disconnect() {
        synchronized (RongIMClient.class) {
            if (sOnline.get(mUserId) == this) {
                sOnline.remove(mUserId);
            }
        }
    }

    public void setOnReceiveMessageListener(final OnReceiveMessageListener listener) {
        final List<Message> offline;
        synchronized (RongIMClient.class) {
            mReceiveListener = listener;
            offline = listener == null ? null : sOffline.remove(mUserId);
        }
        for (int i = 0; offline != null && i < offline.size(); i++) {
            final Message message = offline.get(i);
            final int left = offline.size() - 1 - i;
            post(() -> listener.onReceived(message, left));
        }
    }

    public void sendMessage(ConversationType type, String targetId, MessageContent content,
            final SendMessageCallback callback) {
        final Message sent, received;
        final OnReceiveMessageListener receiver;
        synchronized (RongIMClient.class) {
            if (sOnline.get(mUserId) != this) {
                post(() -> callback.onError(-1, SendMessageCallback.ErrorCode.NOT_CONNECTED));
                return;
            }
            long now = System.currentTimeMillis();
            sent = store(mUserId, targetId, MessageDirection.SEND, content, now);
            received = store(targetId, mUserId, MessageDirection.RECEIVE, content, now);
            box(targetId, mUserId, true).unread++;
            RongIMClient peer = sOnline.get(targetId);
            receiver = peer == null ? null : peer.mReceiveListener;
            if (receiver == null) {
                List<Message> offline = sOffline.get(targetId);
                if (offline == null) {
                    offline = new ArrayList<Message>();
                    sOffline.put(targetId, offline);
                }
                offline.add(received);
            }
        }
        post(() -> callback.onSuccess(sent.mMessageId));
        if (receiver != null) {
            post(() -> receiver.onReceived(received, 0));
        }
    }

    /** Up to count messages older than oldestMessageId (the newest ones if it is <= 0), newest first. */
    public List<Message> getHistoryMessages(ConversationType type, String targetId,
            int oldestMessageId, int count) {
        synchronized (RongIMClient.class) {
            List<Message> page = new ArrayList<Message>();
            Box box = box(mUserId, targetId, false);
            if (box == null) {
                return page;
            }
            for (int i = box.messages.size() - 1; i >= 0 && page.size() < count; i--) {
                Message message = box.messages.get(i);
                if (oldestMessageId <= 0 || message.mMessageId < oldestMessageId) {
                    page.add(message);
                }
            }
            if (oldestMessageId <= 0) {
                box.unread = 0;
            }
            return page;
        }
    }

    /** This user's conversations that hold messages, the one with the newest message first. */
    public List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        synchronized (RongIMClient.class) {
            Map<String, Box> boxes = sStore.get(mUserId);
            if (boxes != null) {
                for (Map.Entry<String, Box> e : boxes.entrySet()) {
                    List<Message> messages = e.getValue().messages;
                    if (!messages.isEmpty()) {
                        list.add(new Conversation(e.getKey(), messages.get(messages.size() - 1),
                                e.getValue().unread));
                    }
                }
            }
        }
        Collections.sort(list, (a, b) -> Integer.compare(b.mLatest.mMessageId, a.mLatest.mMessageId));
        return list;
    }

    public void removeConversation(ConversationType type, String targetId) {
        synchronized (RongIMClient.class) {
            Map<String, Box> boxes = sStore.get(mUserId);
            if (boxes != null) {
                boxes.remove(targetId);
            }
        }
    }

    public void clearMessages(ConversationType type, String targetId) {
        synchronized (RongIMClient.class) {
            Box box = box(mUserId, targetId, false);
            if (box != null) {
                box.messages.clear();
                box.unread = 0;
            }
        }
    }

    private static Box box(String owner, String peer, boolean create) {
        Map<String, Box> boxes = sStore.get(owner);
        if (boxes == null && create) {
            boxes = new HashMap<String, Box>();
            sStore.put(owner, boxes);
        }
        Box box = boxes == null ? null : boxes.get(peer);
        if (box == null && create) {
            box = new Box();
            boxes.put(peer, box);
        }
        return box;
    }

    /** Appends a message to owner's conversation with peer; the sender is the SEND side. */
    private static Message store(String owner, String peer, MessageDirection direction,
            MessageContent content, long time) {
        Message message = new Message();
        message.mMessageId = sNextMessageId++;
        message.mTargetId = peer;
        message.mSenderUserId = direction == MessageDirection.SEND ? owner : peer;
        message.mDirection = direction;
        message.mContent = content;
        message.mSentTime = time;
        message.mReceivedTime = time;
        box(owner, peer, true).messages.add(message);
        return message;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public enum ConversationType {
        PRIVATE
    }

    public enum MessageDirection {
        SEND, RECEIVE
    }

    /** Base of message contents (the app uses TextMessage). */
    public abstract static class MessageContent {
    }

    public static class Message {
        private int mMessageId;
        private String mTargetId;
        private String mSenderUserId;
        private MessageDirection mDirection;
        private MessageContent mContent;
        private long mSentTime;
        private long mReceivedTime;

        public int getMessageId() {
            return mMessageId;
        }

        public void setMessageId(int messageId) {
            mMessageId = messageId;
        }

        public void setTargetId(String targetId) {
            mTargetId = targetId;
        }

        public String getSenderUserId() {
            return mSenderUserId;
        }

        public void setSenderUserId(String senderUserId) {
            mSenderUserId = senderUserId;
        }

        public MessageDirection getMessageDirection() {
            return mDirection;
        }

        public void setMessageDirection(MessageDirection direction) {
            mDirection = direction;
        }

        public MessageContent getContent() {
            return mContent;
        }

        public void setContent(MessageContent content) {
            mContent = content;
        }

        public String getObjectName() {
            return mContent == null ? null : mContent.getClass().getSimpleName();
        }

        public long getSentTime() {
            return mSentTime;
        }

        public void setSentTime(long sentTime) {
            mSentTime = sentTime;
        }

        public long getReceivedTime() {
            return mReceivedTime;
        }
    }

    /** A conversation of the connected user with targetId, as of its latest message. */
    public static class Conversation {
        private final String mTargetId;
        private final Message mLatest;
        private final int mUnread;

        private Conversation(String targetId, Message latest, int unread) {
            mTargetId = targetId;
            mLatest = latest;
            mUnread = unread;
        }

        public String getTargetId() {
            return mTargetId;
        }

        /** Private conversations have no title; the app then shows the partner's name. */
        public String getConversationTitle() {
            return "";
        }

        public String getSenderUserId() {
            return mLatest.mSenderUserId;
        }

        public MessageContent getLatestMessage() {
            return mLatest.mContent;
        }

        public long getReceivedTime() {
            return mLatest.mReceivedTime;
        }

        public int getUnreadMessageCount() {
            return mUnread;
        }
    }

    public static class UserInfo implements Parcelable {
        private final String mUserId;
        private final String mName;
        private final String mPortraitUri;

        public UserInfo(String userId, String name, String portraitUri) {
            mUserId = userId;
            mName = name;
            mPortraitUri = portraitUri;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getName() {
            return mName;
        }

        public String getPortraitUri() {
            return mPortraitUri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mUserId);
            out.writeString(mName);
            out.writeString(mPortraitUri);
        }

        public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(Parcel in) {
                return new UserInfo(in.readString(), in.readString(), in.readString());
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };
    }

    public interface ConnectCallback {
        enum ErrorCode {
            TOKEN_INCORRECT("token 无效"), NOT_INIT("未初始化");

            private final String mMessage;

            ErrorCode(String message) {
                mMessage = message;
            }

            public String getMessage() {
                return mMessage;
            }
        }

        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, NETWORK_UNAVAILABLE
        }

        void onChanged(ConnectionStatus status);
    }

    public interface SendMessageCallback {
        enum ErrorCode {
            NOT_CONNECTED
        }

        void onSuccess(int messageId);

        void onError(int messageId, ErrorCode errorCode);

        void onProgress(int messageId, int percent);
    }

    public interface OnReceiveMessageListener {
        void onReceived(Message message, int left);
    }
}
