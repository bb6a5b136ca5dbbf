// Stand-in for the Easemob cloud behind the Hyphenate SDK: one in-memory server for the whole
// process. It holds the accounts, each user's queue of pending events, each user's local
// conversations and the server's copy of their messages, contacts, groups, chat rooms,
// conferences and uploaded files. The managers do the work on this state.
package com.hyphenate.chat;

import android.net.Uri;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class Server {
    /** user name -> password */
    static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Ids grow with creation, so this map lists groups in the order they were made. */
    static final Map<String, EMGroup> groups = new ConcurrentSkipListMap<>();
    static final Map<String, EMChatRoom> rooms = new ConcurrentHashMap<>();
    static final Map<String, Conference> conferences = new ConcurrentHashMap<>();
    private static final Map<String, List<Runnable>> queues = new HashMap<>();
    private static final Map<String, Map<String, EMConversation>> conversations = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, List<EMMessage>>> archive = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> contacts = new ConcurrentHashMap<>();
    /** Ids count up from a fixed start, so the same script run again gives the same ids. */
    private static final AtomicLong lastId = new AtomicLong(1000000);

    private Server() {
    }

    /** A new id, unique in the process: message, group, call, conference and stream ids. */
    static String newId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    /** The logged-in user, or 201 when nobody is. */
    static String me() throws HyphenateException {
        String me = EMClient.getInstance().getCurrentUser();
        if (me == null) {
            throw new HyphenateException(201, "not logged in");
        }
        return me;
    }

    /** Runs an event for user at once if they are logged in, else keeps it for their next login. */
    static void post(String user, Runnable event) {
        synchronized (queues) {
            if (!user.equals(EMClient.getInstance().getCurrentUser())) {
                queues.computeIfAbsent(user, u -> new ArrayList<>()).add(event);
                return;
            }
        }
        event.run();
    }

    /** Deletes the account and what the server keeps for it: its queue, conversations and contacts. */
    static void removeAccount(String user) {
        accounts.remove(user);
        synchronized (queues) {
            queues.remove(user);
        }
        conversations.remove(user);
        archive.remove(user);
        contacts.remove(user);
    }

    /** Runs everything kept for user, in the order it happened. */
    static void deliverQueued(String user) {
        List<Runnable> queue;
        synchronized (queues) {
            queue = queues.remove(user);
        }
        if (queue != null) {
            for (Runnable event : queue) {
                event.run();
            }
        }
    }

    /** The user's local conversations, by conversation id. */
    static Map<String, EMConversation> conversations(String user) {
        return conversations.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    /** The server's copy of one of the user's conversations, oldest first. */
    static List<EMMessage> archive(String user, String conversationId) {
        return archive.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
                .computeIfAbsent(conversationId, id -> new CopyOnWriteArrayList<>());
    }

    static Set<String> contacts(String user) {
        return contacts.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
    }

    /** Stores a copy of a local file as an attachment and gives its URL. */
    static String upload(String localPath) {
        File source = new File(localPath);
        File stored = file("em_server/" + newId() + "_" + source.getName());
        copy(source, stored);
        return Uri.fromFile(stored).toString();
    }

    /** Copies an uploaded attachment to a local path; false if the server has no such file. */
    static boolean download(String url, String localPath) {
        return url != null && copy(new File(Uri.parse(url).getPath()), new File(localPath));
    }

    /** Where a user's downloads of attachments go. */
    static String downloadPath(String user, String name) {
        return file("em_downloads/" + user + "/" + name).getPath();
    }

    private static File file(String path) {
        return new File(EMClient.getInstance().appContext.getFilesDir(), path);
    }

    private static boolean copy(File from, File to) {
        if (!from.isFile()) {
            return false;
        }
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    interface Task {
        void run() throws HyphenateException;
    }

    interface Query<T> {
        T run() throws HyphenateException;
    }

    /** Runs task and reports its outcome to callback. */
    static void call(EMCallBack callback, Task task) {
        try {
            task.run();
        } catch (HyphenateException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /** Runs query and reports its value or error to callback. */
    static <T> void call(EMValueCallBack<T> callback, Query<T> query) {
        T value;
        try {
            value = query.run();
        } catch (HyphenateException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        callback.onSuccess(value);
    }

    /** A conference on the media server: its members and the streams they publish. */
    static final class Conference {
        final String id;
        final String password;
        final List<String> members = new CopyOnWriteArrayList<>();
        final List<EMConferenceStream> streams = new CopyOnWriteArrayList<>();

        Conference(String id, String password) {
            this.id = id;
            this.password = password;
        }

        EMConferenceStream publish(String user, EMStreamParam param) {
            EMConferenceStream stream = new EMConferenceStream();
            stream.setStreamId(newId());
            stream.setUsername(user);
            stream.audioOff = param.isAudioOff();
            stream.videoOff = param.isVideoOff();
            streams.add(stream);
            return stream;
        }
    }
}
