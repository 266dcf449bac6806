/*
 * Runs each configured integration scheme concurrently and gathers their string results. deal
 * builds one caller list per config through IscSchemeCallerFactory, wraps it in a
 * SchemeAndFlowCaller and submits it to a pool shared by every instance. It then advances the
 * shared ActionProgress as tasks finish and finally collects the outputs in submission order.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.AbstractIscScheme;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.IscSchemeCallerFactory;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.SchemeAndFlowCaller;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.errorcode.DmwBizException;

public class IscSchemeGroupDeal {
	
	private static final Log logger = LogFactory.getLog(IscSchemeGroupDeal.class);
	
	/**
	 * Static, so every group run in the JVM queues its schemes on this one pool.
	 */
	private static final ThreadPool CACHED_THREAD_POOL = ThreadPools.newCachedThreadPool(
            "MigrateIscSchemeExcutePool", 8, 16);
	
	private final MigrateContext context;
	private final List<MigrateIscSchemeConfig> iscSchemeConfigs;
	private ActionProgress progress;
	public IscSchemeGroupDeal(MigrateContext context, List<MigrateIscSchemeConfig> iscSchemeConfigs, ActionProgress progress) {
		this.context = context;
		this.iscSchemeConfigs = iscSchemeConfigs;
		this.progress = progress;
	}
	
	public List<String> deal() {
		List<String> results = new ArrayList<String>(iscSchemeConfigs.size());
		List<Future<List<String>>> futures = new ArrayList<>(16);
		for(MigrateIscSchemeConfig config : iscSchemeConfigs) {
			List<AbstractIscScheme> schemeCaller = IscSchemeCallerFactory.getSchemeCaller(Collections.singletonList(config), context);
			SchemeAndFlowCaller schemeAndFlowCaller = new SchemeAndFlowCaller(schemeCaller);
			Future<List<String>> future = CACHED_THREAD_POOL.submit(schemeAndFlowCaller);
			futures.add(future);
		}
		int complete = 0;
		// Spins without sleeping and recounts the finished futures on each pass; with no configs
		// the loop is skipped and an empty list is returned.
		while(complete != futures.size()) {
            // The count is recomputed from scratch on each pass, and since a done future stays
            // done it only rises; for example 2 done and then 5 done adds 2 and then 3 to the
            // progress.
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                // only add the newly finished ones to the progress
                progress.updateComplete(progress.getComplete() + endCount - complete);
                complete = endCount;
            }
        }
		futures.forEach(f -> {
			try {
				// Every future is already done here, so get does not block; the first failed task
				// aborts collection and results from later futures are dropped.
				results.addAll(f.get());
			} catch (InterruptedException | ExecutionException e) {
				logger.error(e);
				throw new DmwBizException(ResManager.loadKDString("执行集成方案组时发生异常", "IscSchemeGroupDeal_0", "imsc-dmw-platform", new Object[0]), e); 
			}
		});
		return results;
	}
}
