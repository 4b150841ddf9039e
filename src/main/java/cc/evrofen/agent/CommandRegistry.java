/*
 * Maps command names to callbacks and dispatches calls by name; adding an existing name replaces
 * its callback.
 */
package cc.evrofen.agent;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import util.TaskQueue;

/**
 * 按名字注册的命令 (消息 254 调用), 在队列中执行
 */
public class CommandRegistry {
    private final TaskQueue queue;
    private final Map<String, VpnService.CommandCallback> commands = new HashMap<>();

    public CommandRegistry(TaskQueue queue) {
        this.queue = queue;
    }

    public void add(String name, VpnService.CommandCallback cb) {
        commands.put(name, cb);
    }

    public void remove(String name) {
        commands.remove(name);
    }

    /**
     * Runs the callback on the caller's thread and returns its Bundle; an unregistered name throws
     * IllegalArgumentException instead of returning null.
     */
    public Bundle process(String name, Bundle args) {
        VpnService.CommandCallback cb = commands.get(name);
        if (cb == null) {
            throw new IllegalArgumentException("unknown command " + name);
        }
        return cb.process(name, args);
    }
}
