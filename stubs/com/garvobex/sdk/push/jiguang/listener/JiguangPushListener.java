// Stand-in for the Jiguang push SDK wrapper's result listener (com.garvobex.sdk.push.jiguang.listener).
package com.garvobex.sdk.push.jiguang.listener;

import java.util.Set;

/**
 * Results of the alias and tag calls of JiguangPushManager; code 0 means success.
 */
public interface JiguangPushListener {
    void setAlias(int code);

    void deleteAlias(int code);

    void getAlias(int code, String alias);

    void addTag(int code);

    void deleteTag(int code);

    void cleanTag(int code);

    void getAllTag(int code, Set<String> tags);

    void checkTagBindState(int code, boolean bind);
}
