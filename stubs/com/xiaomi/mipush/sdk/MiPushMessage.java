// Stand-in for Xiaomi MiPush's MiPushMessage (MiPush is not served): a push message as the receiver
// callbacks get it. getContent, getTopic, getAlias, getUserAccount, getDescription, getCategory, getExtra,
// and toBundle() with all of them (null values left out).
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MiPushMessage {

    private final String content;
    private final String topic;
    private final String alias;
    private final String userAccount;
    private final String description;
    private final String category;
    private final HashMap<String, String> extra;

    /**
     * MiPush builds its messages with a no-argument constructor and setters. This stub takes every
     * field at once and stores its own copy of extra, or an empty map when extra is null.
     */
    public MiPushMessage(String content, String topic, String alias, String userAccount, String description, String category,
             Map<String, String> extra) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.userAccount = userAccount;
        this.description = description;
        this.category = category;
        this.extra = extra == null ? new HashMap<String, String>() : new HashMap<>(extra);
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * Only these seven keys are filled. MiPush's toBundle also carries fields that this stub
     * lacks, such as the message id and the notify id.
     */
    public Bundle toBundle() {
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
