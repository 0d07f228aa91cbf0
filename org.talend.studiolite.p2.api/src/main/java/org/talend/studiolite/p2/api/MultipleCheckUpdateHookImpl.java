package org.talend.studiolite.p2.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hooks of one check per branch type, in the order they were put.
 */
public class MultipleCheckUpdateHookImpl implements IMultipleCheckUpdateHook {

    private final Map<String, InternalCheckUpdateHook> hooks = new LinkedHashMap<>();

    public void putHook(String branchType, InternalCheckUpdateHook hook) {
        hooks.put(branchType, hook);
    }

    @Override
    public Map<String, InternalCheckUpdateHook> getHooks() {
        return hooks;
    }

    @Override
    public boolean hasUpdate() {
        return hooks.values().stream().anyMatch(hook -> hook != null && hook.hasUpdate());
    }
}
