package cc.evrofen.agent;

import java.io.File;

import core.FdProtectServer;

/**
 * 服务的 fd 保护任务
 */
public abstract class FdProtectorTask extends FdProtectServer {
    public FdProtectorTask(String name, File path, StartListener startListener) {
        super(name, path, startListener);
    }
}
