// Stand-in for the host platform's API (kd.bos.log.api): the operation-log service.
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo logInfo);
}
