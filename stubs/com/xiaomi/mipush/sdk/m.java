// Stand-in for Xiaomi MiPush's message class under its obfuscated name m (MiPush is not served): a push message
// as the receiver callbacks get it. d() content, g() topic, e() alias, f() user account, k() description,
// m() category, o() extra, p() all of them as a Bundle (null values left out).
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class m {

    private final String content;
    private final String topic;
    private final String alias;
    private final String userAccount;
    private final String description;
    private final String category;
    private final HashMap<String, String> extra;

    public m(String content, String topic, String alias, String userAccount, String description, String category,
             Map<String, String> extra) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.userAccount = userAccount;
        this.description = description;
        this.category = category;
        this.extra = extra == null ? new HashMap<String, String>() : new HashMap<>(extra);
    }

    public String d() {
        return content;
    }

    public String g() {
        return topic;
    }

    public String e() {
        return alias;
    }

    public String f() {
        return userAccount;
    }

    public String k() {
        return description;
    }

    public String m() {
        return category;
    }

    public Map<String, String> o() {
        return extra;
    }

    public Bundle p() {
        Bundle bundle = new Bundle();
        put(bundle, "content", content);
        put(bundle, "topic", topic);
        put(bundle, "alias", alias);
        put(bundle, "user_account", userAccount);
        put(bundle, "description", description);
        put(bundle, "category", category);
        bundle.putSerializable("extra", extra);
        return bundle;
    }

    private static void put(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }
}
