package de.elbevia.picapport.userservices.ccum;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the sign-in service library behind UserManager.getCcum() (the library is not
 * rebuilt). It reads the users from a properties file (UTF-8) in the home folder,
 * {@code <home>/users.properties}, three keys per user:
 * <pre>
 * user.anna.password=secret
 * user.anna.permissions=pap:access:downloads,pap:editmeta:photo
 * user.anna.filter=key:holiday
 * </pre>
 * A user exists when it has a password. Permissions are separated by commas; the filter is an
 * optional query that limits the photos the user sees. User ids are case-insensitive and kept in
 * lower case, as the query tokens "#tag@user" and "++@user" are lower-cased. Passwords are
 * compared as written.
 */
public class CcUserManager2 {

    public static final String USERS_FILE = "users.properties";

    private final Map<String, User> users = new TreeMap<>();
    private final CryptJS cryptJS = new CryptJS();

    /** Reads the users file; a missing file means no users. */
    public CcUserManager2(File usersFile) throws IOException {
        Properties p = new Properties();
        if (usersFile.exists()) {
            try (Reader r = new InputStreamReader(Files.newInputStream(usersFile.toPath()), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".password")) {
                String name = key.substring(5, key.length() - 9);
                String uid = name.toLowerCase();
                String perms = p.getProperty("user." + name + ".permissions", "").trim();
                Set<String> permissions = new LinkedHashSet<>();
                for (String one : perms.split("\\s*,\\s*")) {
                    if (one.length() > 0) {
                        permissions.add(one);
                    }
                }
                String filter = p.getProperty("user." + name + ".filter", "").trim();
                users.put(uid, new User(uid, p.getProperty(key), permissions, filter.isEmpty() ? null : filter));
            }
        }
    }

    /** All user ids in sorted order; the service's selection argument (callers pass 0) selects nothing here. */
    public List<String> getUserIds(int selection) {
        return new ArrayList<>(users.keySet());
    }

    /** @throws IllegalArgumentException for an unknown user */
    public User getUser(String uid) {
        User user = uid == null ? null : users.get(uid.toLowerCase());
        if (user == null) {
            throw new IllegalArgumentException("Unknown user: " + uid);
        }
        return user;
    }

    /** True when the user exists and the password matches. */
    public boolean checkPassword(String uid, String password) {
        User user = uid == null ? null : users.get(uid.toLowerCase());
        return user != null && password != null && user.password.equals(password);
    }

    public CryptJS getCryptJS() {
        return cryptJS;
    }

    public String getCryptJSVersion() {
        return CryptJS.VERSION;
    }

    /** One user of the users file. */
    public static class User {
        private final String id;
        private final String password;
        private final Set<String> permissions;
        private final String filter;

        User(String id, String password, Set<String> permissions, String filter) {
            this.id = id;
            this.password = password;
            this.permissions = Collections.unmodifiableSet(permissions);
            this.filter = filter;
        }

        public String getId() {
            return id;
        }

        public Set<String> getPermissions() {
            return permissions;
        }

        /** The user's filter query, or null. */
        public String getFilter() {
            return filter;
        }
    }

    /** The browser script of the service; the stand-in encrypts nothing, so its script is empty. */
    public static class CryptJS {
        static final String VERSION = "standin-1";

        public String getJavascriptAsString() {
            return "/* sign-in stand-in: passwords are sent unchanged */";
        }
    }
}
