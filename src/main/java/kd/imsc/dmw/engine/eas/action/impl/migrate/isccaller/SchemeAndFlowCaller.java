/*
 * Runs a batch of schemes one after another on a single worker thread. The returned statuses match
 * the input list one to one, in order. An exception from any scheme stops the rest and surfaces
 * through the Future.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 依次执行一组集成方案（启动方案、服务流程、手工处理），返回各方案的执行状态
 */
public class SchemeAndFlowCaller implements Callable<List<String>> {

    private final List<AbstractIscScheme> schemes;

    public SchemeAndFlowCaller(List<AbstractIscScheme> schemes) {
        this.schemes = schemes;
    }

    @Override
    public List<String> call() {
        List<String> results = new ArrayList<>(schemes.size());
        for (AbstractIscScheme scheme : schemes) {
            results.add(scheme.doExcute());
        }
        return results;
    }
}
