// Stand-in for the host platform's schedule ExecutorService: its task DAO writes progress and custom data by task id.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import standin.Tasks;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory factory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return factory;
    }

    public static class ObjectFactory {
        private final TaskDao dao = new TaskDao();

        public TaskDao getTaskDao() {
            return dao;
        }
    }

    public static class TaskDao {
        public void updateProgress(String taskId, int progress) {
            Tasks.get(taskId).setProgress(progress);
        }

        public void updateCustomData(String taskId, Map<String, Object> data) {
            Tasks.get(taskId).setData(JSON.toJSONString(data));
        }
    }
}
