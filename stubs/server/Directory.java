/*
 * STAND-IN for the operator's PTT server (its subscriber directory). Part of the stand-in server
 * in stubs/server (see PttServer and the README's "Stand-in server"): the accounts, groups,
 * contacts and channels read from accounts.json, and what the server learns while it runs
 * (activated devices, list changes, messages, reported locations). Activated devices are kept
 * in the data folder so that a restarted server still knows them.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.LocationInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Directory {

    /** One subscriber as accounts.json describes it. */
    static final class User {
        int userId;
        String username;
        String firstName;
        String lastName;
        String customer;
        String department;
        int departmentId;
        String activationCode;
        String password;
        int userToken;
        boolean oauth;
        int[] contacts = new int[0];
        int emergencyGroup;
        Map<String, Boolean> featureKeys = new HashMap<>();
        Map<String, Integer> featureKeyInts = new HashMap<>();
        String[] messageTemplates;
    }

    /** One talk group; a channel when it has a channel number. */
    static final class Group {
        int gid;
        String name;
        int type = GroupList.GroupType.ENTERPRISE;
        int channel;
        int owner;
        int[] members = new int[0];
        int[] listenOnly = new int[0];
        int version = 1;
    }

    /** The data file. */
    static final class Data {
        String brandedDomain;
        int globalToken;
        int registrationLifetimeMinutes = 10;
        String serverUrl = "/ws";
        String listUrl = "/lists";
        CallTimers callTimers;
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
    }

    /** A device activated with a code. */
    static final class Device {
        String deviceToken;
        int userId;
        String activationCode;
        String publicKey;
        long activatedAt;
    }

    /** A text message and who has received and opened it. */
    static final class Message {
        int mid;
        int fromUid;
        int toGid;
        int[] recipients;
        long timestamp;
        String text;
        String image;
        final Set<Integer> received = new LinkedHashSet<>();
        final Set<Integer> opened = new LinkedHashSet<>();
        final Set<Integer> deleted = new LinkedHashSet<>();
    }

    final Data data;
    private final Path devicesFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    final Map<String, Device> devices = new HashMap<>();
    final Map<Integer, Set<Integer>> contactsOf = new HashMap<>();
    final Map<Integer, Set<Integer>> blocked = new HashMap<>();
    final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    final Map<Integer, Integer> contactListVersion = new HashMap<>();
    final Map<Integer, Integer> groupListVersion = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Integer, LocationInfo> locations = new HashMap<>();
    private int nextGid;

    Directory(Path accountsFile, Path dataDir) throws IOException {
        try (Reader r = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, Data.class);
        }
        for (User u : data.users) {
            Set<Integer> c = new LinkedHashSet<>();
            for (int id : u.contacts) {
                c.add(id);
            }
            contactsOf.put(u.userId, c);
            blocked.put(u.userId, new LinkedHashSet<>());
            favorites.put(u.userId, new LinkedHashSet<>());
            contactListVersion.put(u.userId, 1);
            groupListVersion.put(u.userId, 1);
        }
        nextGid = 1;
        for (Group g : data.groups) {
            nextGid = Math.max(nextGid, g.gid + 1);
        }
        Files.createDirectories(dataDir);
        devicesFile = dataDir.resolve("devices.json");
        if (Files.exists(devicesFile)) {
            try (Reader r = Files.newBufferedReader(devicesFile, StandardCharsets.UTF_8)) {
                List<Device> saved = gson.fromJson(r, new TypeToken<List<Device>>() {}.getType());
                if (saved != null) {
                    for (Device d : saved) {
                        if (user(d.userId) != null) {
                            devices.put(d.deviceToken, d);
                        }
                    }
                }
            }
        }
    }

    User user(int userId) {
        for (User u : data.users) {
            if (u.userId == userId) {
                return u;
            }
        }
        return null;
    }

    User userByName(String username) {
        for (User u : data.users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    Group group(int gid) {
        for (Group g : data.groups) {
            if (g.gid == gid) {
                return g;
            }
        }
        return null;
    }

    static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /** The groups a user belongs to, in the order of the data file. */
    List<Group> groupsOf(int userId) {
        List<Group> out = new ArrayList<>();
        for (Group g : data.groups) {
            if (contains(g.members, userId)) {
                out.add(g);
            }
        }
        return out;
    }

    // ---- activation -------------------------------------------------------------------------

    User userByCode(String code) {
        for (User u : data.users) {
            if (u.activationCode != null && u.activationCode.equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    boolean codeUsed(String code) {
        for (Device d : devices.values()) {
            if (d.activationCode.equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    Device activate(User user, String code, String publicKey) throws IOException {
        Device d = new Device();
        byte[] t = new byte[16];
        random.nextBytes(t);
        StringBuilder sb = new StringBuilder();
        for (byte b : t) {
            sb.append(String.format("%02x", b & 0xff));
        }
        d.deviceToken = sb.toString();
        d.userId = user.userId;
        d.activationCode = code;
        d.publicKey = publicKey;
        d.activatedAt = System.currentTimeMillis();
        devices.put(d.deviceToken, d);
        saveDevices();
        return d;
    }

    /** The device a user activated last (one device per account). */
    Device deviceOf(int userId) {
        Device found = null;
        for (Device d : devices.values()) {
            if (d.userId == userId && (found == null || d.activatedAt > found.activatedAt)) {
                found = d;
            }
        }
        return found;
    }

    void saveDevices() throws IOException {
        try (Writer w = Files.newBufferedWriter(devicesFile, StandardCharsets.UTF_8)) {
            gson.toJson(new ArrayList<>(devices.values()), w);
        }
    }

    // ---- lists as the list web service serves them -------------------------------------------

    ContactList contactList(int userId) {
        Set<Integer> ids = contactsOf.get(userId);
        ContactList list = new ContactList(Math.max(1, ids.size()));
        list.version = contactListVersion.get(userId);
        list.name = "Contacts";
        int i = 0;
        for (int id : ids) {
            User c = user(id);
            if (c == null) {
                continue;
            }
            ContactList.Entry e = new ContactList.Entry();
            e.id = c.userId;
            e.dId = c.departmentId;
            e.username = c.username;
            e.firstName = c.firstName;
            e.lastName = c.lastName;
            e.customer = c.customer;
            e.blocked = blocked.get(userId).contains(c.userId);
            e.favorite = favorites.get(userId).contains(c.userId);
            list.entries[i++] = e;
        }
        return list;
    }

    /** Index of a contact in the user's contact list, as the list web service orders it. */
    int contactIndex(int userId, int contactId) {
        int i = 0;
        for (int id : contactsOf.get(userId)) {
            if (id == contactId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    int contactAt(int userId, int index) {
        int i = 0;
        for (int id : contactsOf.get(userId)) {
            if (i++ == index) {
                return id;
            }
        }
        return -1;
    }

    GroupList groupList(int userId) {
        List<Group> groups = groupsOf(userId);
        GroupList list = new GroupList(Math.max(1, groups.size()));
        list.version = groupListVersion.get(userId);
        list.name = "Groups";
        int i = 0;
        for (Group g : groups) {
            GroupList.Entry e = new GroupList.Entry();
            e.id = g.gid;
            e.version = g.version;
            e.name = g.name;
            e.groupType = g.type;
            e.channelNumber = g.channel;
            e.listenOnly = contains(g.listenOnly, userId);
            e.canInitiate = !e.listenOnly;
            e.blocked = blocked.get(userId).contains(g.gid);
            e.favorite = favorites.get(userId).contains(g.gid);
            e.serverIndex = i;
            list.entries[i++] = e;
        }
        return list;
    }

    GroupMemberList memberList(Group g) {
        GroupMemberList list = new GroupMemberList(Math.max(1, g.members.length));
        list.id = g.gid;
        list.version = g.version;
        list.name = g.name;
        int i = 0;
        for (int uid : g.members) {
            User u = user(uid);
            GroupMemberList.Entry e = new GroupMemberList.Entry();
            e.id = uid;
            e.userId = uid;
            e.dId = u.departmentId;
            e.username = u.username;
            e.firstName = u.firstName;
            e.lastName = u.lastName;
            e.customer = u.customer;
            e.listenOnly = contains(g.listenOnly, uid);
            e.canInitiate = !e.listenOnly;
            list.entries[i++] = e;
        }
        return list;
    }

    // ---- list management ----------------------------------------------------------------------

    Group createGroup(User owner, String name, boolean personal, int[] uids) {
        Group g = new Group();
        g.gid = nextGid++;
        // a user's group is named with its owner, as the client reads it: "name@owner" personal, "name%owner" member
        g.name = name + (personal ? "@" : "%") + owner.username;
        g.type = personal ? GroupList.GroupType.PERSONAL : GroupList.GroupType.MEMBER;
        g.owner = owner.userId;
        Set<Integer> m = new LinkedHashSet<>();
        m.add(owner.userId);
        for (int uid : uids) {
            if (user(uid) != null) {
                m.add(uid);
            }
        }
        g.members = m.stream().mapToInt(Integer::intValue).toArray();
        data.groups.add(g);
        for (int uid : g.members) {
            groupListVersion.merge(uid, 1, Integer::sum);
        }
        return g;
    }

    /** Adds or removes members; returns the users whose group list changed. */
    Set<Integer> changeMembers(Group g, int[] uids, boolean add) {
        Set<Integer> before = new LinkedHashSet<>();
        for (int uid : g.members) {
            before.add(uid);
        }
        Set<Integer> after = new LinkedHashSet<>(before);
        for (int uid : uids) {
            if (add && user(uid) != null) {
                after.add(uid);
            } else if (!add) {
                after.remove(uid);
            }
        }
        Set<Integer> touched = new LinkedHashSet<>(before);
        touched.addAll(after);
        g.members = after.stream().mapToInt(Integer::intValue).toArray();
        g.version++;
        for (int uid : touched) {
            groupListVersion.merge(uid, 1, Integer::sum);
        }
        return touched;
    }
}
