/*
 * Runs the benchmark suite chosen by the id argument and builds an HDS tree of the results. For
 * sync, async, load and cache that tree is sunk to a per-id test resource and returned. The sync
 * test drives a pool of WorkerThreads at falling concurrency. The async test instead changes the
 * kernel scheduler thread count and issues one active:timeTest request per step. Both call
 * sampleCPU before and after each measured interval; it keeps its baseline in mLastNow,
 * mLastGCTime and mThreadTimes, so the first call only resets that baseline. A one-time warm-up
 * runs before the first test an instance handles.
 */
package org.dorvitor.mod.performance.harness;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.PropertyConfiguration;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RunTestsAccessor extends StandardAccessorImpl
	{
	/**
	 * Set by doWarmup, so the warm-up runs once per accessor instance.
	 */
	private boolean mWarmedUp;
	/**
	 * Wall-clock ms of the previous sampleCPU call; 0 until the first call.
	 */
	private long mLastNow;
	/**
	 * Total GC time in ms summed over all collectors at the previous sample.
	 */
	private long mLastGCTime;

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		//warm up once before the first test
		if(!mWarmedUp) doWarmup(aContext);
		
		String id = aContext.getThisRequest().getArgumentValue("id");
		
		if(id.equals("sync"))
			{
			doSync(aContext);
			}
		else if(id.equals("async"))
			{
			doAsync(aContext);
			}
		else if(id.equals("load"))
			{
			doLoad(aContext);
			}
		else if(id.equals("cache"))
			{
			HDSBuilder b = new HDSBuilder();
			b.pushNode("cache");
			doCache(aContext,"CachableComputeLightDataSet",b);
			doCache(aContext,"CachableComputeLightNormalDataSet",b);
			IHDSNode data = b.getRoot();
			aContext.sink("fpds:/tools/nkmark10/test/"+aContext.getThisRequest().getArgumentValue("id"),data);
			aContext.createResponseFrom(data);
			}
		else if(id.equals("gc"))
			{
			int type = aContext.source("res:/mark/gc/5000",Integer.class).intValue();
			
			}
		}
	
	/**
	 * The flag is set before the request, so a failing warm-up is not retried. Clearing
	 * mThreadTimes makes the next sampleCPU call treat every thread as new.
	 */
	public void doWarmup(INKFRequestContext aContext) throws Exception
		{
		mWarmedUp=true;
		mThreadTimes.clear();
		INKFRequest req = aContext.createRequest("active:countTest");
		req.addArgumentByValue("identifier","res:/async/test1");
		req.addArgumentByValue("period",Long.valueOf(5000));
		aContext.issueRequest(req);
		}
	
	private void doCache(INKFRequestContext aContext, String aName, HDSBuilder b) throws Exception
		{
		Runtime rt = Runtime.getRuntime();
		// Two concurrent countTest runs per processor.
		int threadCount = rt.availableProcessors()*2;
		MemoryPoolMXBean oldGen = Utils.getOldGen();
		long heapKb = oldGen.getUsage().getMax()/1024;

		INKFAsyncRequestHandle[] handle = new INKFAsyncRequestHandle[threadCount];
		//don't attribute representations that are in the cache from other tests
		aContext.getKernelContext().getKernel().getRepresentationCache().clear();
		int N=16;
		int maxDataset=1024;
		// Representation size in KB chosen so that a full dataset of maxDataset entries fills
		// about two-thirds of the old generation. For example, a 1,048,576 KB max gives
		// 2,097,152/3072 = 682 KB.
		long repKb = (2*heapKb)/(3*maxDataset);
		b.pushNode(aName);
		for(int c=1;c<N;c++)
			{
			// c runs from 1 to 15, giving dataset sizes 64, 128, … 960.
			int datasetSize = maxDataset*c/N;
			String id = "res:/cache/"+aName+"/"+repKb+"/"+datasetSize;
			System.out.println(id);
			long period = 2000;
			long totalRequest = 0;
			// Two passes run, at 2000 ms and then 1000 ms. totalRequest is reset each pass, so
			// only the second pass is counted, and the period is halved only between the passes.
			for(int n = 0; n < 2; n++)
				{
				for(int t = 0; t < threadCount; t++) 
					{
					INKFRequest req = aContext.createRequest("active:countTest");
					req.addArgumentByValue("identifier",id);
					req.addArgumentByValue("period",Long.valueOf(period));
					req.setHeader("forget-dependencies", Boolean.TRUE);
					handle[t] = aContext.issueAsyncRequest(req);
					}
				
				totalRequest = 0;
				for(int t = 0; t < threadCount; t++) 
					{
					long result = ((Long)handle[t].join()).longValue();
					totalRequest += result;
					}
				if(n == 0) period /= 2;
				}
			// After the halving, period is 1000, so this is total requests per second across all
			// threads, not per minute as in the other tests.
			long throughput = (totalRequest*1000)/period;
			System.out.println("cache("+c+") "+throughput);
			b.pushNode("test");
			b.addNode("count",c);
			b.addNode("throughput",throughput);
			b.popNode();	
			}
		b.popNode();
		}
	
	private void doLoad(INKFRequestContext aContext) throws Exception
		{
		long[] loads = new long[]{1,10000,1000000};
		
		// Read first so it can be restored after the run.
		int originalThreadCount = aContext.getKernelContext().getKernel().getConfiguration().getInt("dorvitor.scheduler.threadcount");
		int availableProc = Runtime.getRuntime().availableProcessors();
		setKernelProperty("dorvitor.scheduler.threadcount",Integer.toString(availableProc),aContext);

		int maxThreads=32;
		long period=4000;
				
		HDSBuilder b = new HDSBuilder();
		b.pushNode("load");
		for(int i = 0; i < loads.length; i++)
			{
			}
		b.popNode();
		IHDSNode data = b.getRoot();
		
		//return to the original thread configuration and sink the results
		setKernelProperty("dorvitor.scheduler.threadcount",Integer.toString(originalThreadCount),aContext);
		aContext.sink("pds:/tools/nkmark10/test/"+aContext.getThisRequest().getArgumentValue("id"),data);
		INKFResponse resp = aContext.createResponseFrom(data);
		resp.setExpiry(0);
		}
	
	private void doSync(INKFRequestContext aContext) throws Exception
		{
		int availableProc = Runtime.getRuntime().availableProcessors();
		
		int MAX_CONCURRENCY=32;
		String TEST="res:/sync/test2";
		int N=4;
		// Indexed by concurrency minus one and summed over the N rounds; the output averages cpus
		// by N, while counts and periods are used as a ratio.
		int[] counts = new int[MAX_CONCURRENCY];
		long[] periods = new long[MAX_CONCURRENCY];
		int[] cpus = new int[MAX_CONCURRENCY];
		for(int n = 0; n < N; n++)
			{
			int k=1;
			// Concurrency falls from 32 in steps of 2 while c-2 is above the processor count, then
			// in steps of 1. With 8 processors that visits 32, 30, … 10, 9, 8, … 1, so skipped
			// counts keep zero entries.
			for(int c=MAX_CONCURRENCY;c>=1;c-=k)
				{
				// Fewer threads run longer: c = 32 gives 1031 ms and c = 1 gives 2000 ms.
				long period = 1000+(MAX_CONCURRENCY-c+1)*1000/MAX_CONCURRENCY;
				
				WorkerThread[] threads = new WorkerThread[c];
				for(int t = 0; t < c; t++) threads[t] = new WorkerThread(TEST,aContext);
				for(int t = 0; t < c; t++) threads[t].start();
				
				Thread.sleep(200); //give threads a chance to go to pause state in main
				// Resets the CPU baseline so the sample after the sleep covers only the measured
				// interval.
				sampleCPU();
				for(int t = 0; t < c; t++) threads[t].begin();
				Thread.sleep(period); //run for period
				cpus[c-1] += sampleCPU(); //get CPU percent
				for(int t = 0; t < c; t++) threads[t].finish();
				
				int count = 0;
				long duration = 0;
				for(int t = 0; t < c; t++)
					{
					threads[t].join();
					count += threads[t].getCount();
					duration += threads[t].getDuration();
					}
				counts[c-1] += count;
				// Mean per-thread run time, so counts and periods stay comparable across
				// concurrency levels.
				periods[c-1] += duration/c;
				
				System.out.println(c+" "+period+" "+duration/c);
				k=2;
				if(k<1 || c-k <= availableProc) k=1;
				}
			}
		HDSBuilder b = new HDSBuilder();
		b.pushNode("sync");
		for(int i = 0; i < MAX_CONCURRENCY; i++)
			{
			b.pushNode("test");
			int c = i+1;
			b.addNode("threadcount",c);
			
			long period = periods[i];
			// Guards concurrency levels that were never run, which leave periods at 0; a zero
			// count then gives a response time of 0.
			if(period==0) period=1;
			
			long count = counts[i];
			// Requests per minute; responseTime is the mean ms per request seen by one of c
			// threads.
			long throughput = (60000*count)/period;
			long responseTime = count>0 ? (period*c)/count : 0;
			b.addNode("response-time",responseTime); //ms
			b.addNode("throughput",throughput); //per minute
			b.addNode("cpu",cpus[i]/N);
			b.popNode();	
			}
		IHDSNode data = b.getRoot();
		aContext.sink("pds:/tools/nkmark10/test/"+aContext.getThisRequest().getArgumentValue("id"),data);
		INKFResponse resp = aContext.createResponseFrom(data);
		resp.setExpiry(0);
		}
	
	/**
	 * Created and started in a waiting state, released by begin, stopped by finish, and read only
	 * after join, which makes mCount and mTime visible to the caller.
	 */
	private static class WorkerThread extends Thread
		{
		private String mTest;
		private INKFRequestContext mContext;
		/**
		 * Volatile so the request loop sees the flag set by the controlling thread.
		 */
		private volatile boolean mFinish;
		private boolean mBegun;
		private int mCount;
		private long mTime;
		public WorkerThread(String aTest, INKFRequestContext aContext)
			{
			mTest=aTest;
			mContext=aContext;
			}
		public void begin()
			{
			synchronized(this)
				{
				// Kept in a flag, so a worker that reaches its wait later does not miss it.
				mBegun=true;
				notify();
				}
			}
		public void finish()
			{
			mFinish=true;
			}
		
		public int getCount() { return mCount; }
		public long getDuration() { return mTime; }
		
		@Override
		public void run()
			{
			try
				{
				// The request is built before waiting, so its creation cost falls outside the
				// timed loop.
				INKFRequest req = mContext.createRequest(mTest);
				req.setHeader("forget-dependencies", Boolean.TRUE);
				synchronized(this)
					{
					while(!mBegun) wait();
					}
				mTime = System.currentTimeMillis();
				while(!mFinish)
					{
					mContext.issueRequest(req);
					mCount++;
					}
				}
			catch(Exception e)
				{
				System.out.println(e.toString());
				}
			// Turns the start time into elapsed ms. This also runs after an exception, so the
			// duration stays set.
			mTime = System.currentTimeMillis()-mTime;	
			}
		}
	
	private void doAsync(INKFRequestContext aContext) throws Exception
		{
		// Read first so it can be restored after the run.
		int originalThreadCount = aContext.getKernelContext().getKernel().getConfiguration().getInt("dorvitor.scheduler.threadcount");

		int availableProc = Runtime.getRuntime().availableProcessors();

		int maxThreads=32;
		long period=4000;
				
		HDSBuilder b = new HDSBuilder();
		b.pushNode("async");
		int[] cpus = new int[maxThreads];
		long[] throughputs = new long[maxThreads];
		
		int N=3;
		for(int n=0;n<N;n++)
			{
			int k=1;
			for(int t=maxThreads;t>=1;t-=k)
				{
				// Each step resizes the kernel scheduler. The 300 ms sleep lets the change settle
				// before the CPU baseline is taken.
				setKernelProperty("dorvitor.scheduler.threadcount",Integer.toString(t),aContext);
				Thread.sleep(300);
				
				System.out.println("async("+t+")");
				sampleCPU();
				INKFRequest req = aContext.createRequest("active:timeTest");
				req.addArgumentByValue("identifier","res:/async/test1");
				req.addArgumentByValue("period",Long.valueOf(period));
				req.setHeader("forget-dependencies", Boolean.TRUE);
				// The timeTest result is summed per thread count over the N rounds and averaged
				// afterwards.
				long throughput = ((Long)aContext.issueRequest(req)).longValue();
				int cpu = sampleCPU();
				cpus[t-1] += cpu;
				throughputs[t-1] += throughput;
				k=2;
				// Same stepping as doSync: by 2 above the processor count plus 2, then by 1.
				if(k<1 || t-k <= availableProc) k=1;
				}
			}
		
		for(int i=0;i<maxThreads;i++)
			{
			b.pushNode("test");
			b.addNode("threadcount",i+1);
			long throughput = throughputs[i]/N;
			int cpu = cpus[i]/N;
			// Mean ms per request derived from the per-minute throughput; 0 when nothing
			// completed.
			long responseTime = (throughput>0 ? 60000/throughput : 0 );
			b.addNode("throughput",throughput);
			b.addNode("cpu",cpu);
			b.addNode("response-time",responseTime);
			b.popNode();	
			}
		b.popNode();
		//return to the original thread configuration and sink the results
		setKernelProperty("dorvitor.scheduler.threadcount",Integer.toString(originalThreadCount),aContext);
		IHDSNode data = b.getRoot();
		aContext.sink("pds:/tools/nkmark10/test/"+aContext.getThisRequest().getArgumentValue("id"),data);
		INKFResponse resp = aContext.createResponseFrom(data);
		resp.setExpiry(0);
		}

	/**
	 * Requires the kernel and its configuration to be a Kernel and a PropertyConfiguration;
	 * otherwise the casts throw ClassCastException. The updated configuration is set back on the
	 * kernel after the property change.
	 */
	private void setKernelProperty(String aProperty,String aValue,INKFRequestContext aContext) throws Exception
		{
		IKernel k = aContext.getKernelContext().getKernel();
		PropertyConfiguration pc = (PropertyConfiguration)k.getConfiguration();
		pc.setProperty(aProperty, aValue);
		((Kernel)k).setConfiguration(pc);
		}

	//CPU time of a thread at the last sample
	static private class ThreadTime
		{
		 /**
		  * Thread CPU time in ns from ThreadMXBean.
		  */
		 public long mCPUTime;
		}

	/**
	 * Keyed by thread id; threads whose CPU time reads as negative are dropped.
	 */
	private Map<Long,ThreadTime> mThreadTimes = new HashMap<Long,ThreadTime>();
	
	/**
	 * Returns the percentage of total CPU capacity used by all JVM threads plus GC since the
	 * previous call, or 0 when thread CPU time is not available.
	 */
	private int sampleCPU()
		{
		long now = System.currentTimeMillis();
		long period = now-mLastNow;
		long cpus = Runtime.getRuntime().availableProcessors();
		
		float cpuTime = 0;
		ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
		if(tmxb.isThreadCpuTimeSupported() && tmxb.isThreadCpuTimeEnabled())
			{
			long[] threadIds = tmxb.getAllThreadIds();
			for(int i = 0; i < threadIds.length; i++)
				{
				long id = threadIds[i];
				long t2 = tmxb.getThreadCpuTime(id);
				Long lid = Long.valueOf(id);
				ThreadTime tt = mThreadTimes.get(lid);
				if(t2 < 0)
					{
					if(tt!=null) mThreadTimes.remove(lid);
					}
				else
					{
					// A thread seen for the first time only sets its baseline and adds nothing to
					// this sample.
					if(tt==null)
						{
						tt = new ThreadTime();
						tt.mCPUTime = t2;
						mThreadTimes.put(lid,tt);
						}
					else
						{
						//sum of CPU over all processors
						cpuTime += (float)(t2-tt.mCPUTime);
						tt.mCPUTime = t2;
						}
					}
				}
			long gctime = 0;
			List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcbean : gcbeans)
				{
				gctime += gcbean.getCollectionTime();
				}
			long gcMs = gctime-mLastGCTime;
			mLastGCTime=gctime;
			
			if(mLastNow>0)
				{
				// GC ms are converted to ns to match thread CPU time.
				cpuTime += (float)(gcMs*1000000);
				//normalize the CPU time over all processors
				cpuTime /= (float)(period*cpus);
				float cput = cpuTime;
				}
			}
		mLastNow=now;
		// cpuTime is in ns per ms of capacity, where 1,000,000 means 100%, so dividing by 10,000
		// gives a percent. For example, 1e9 ns over 1000 ms on 2 processors gives 500,000, which
		// is 50.
		return (int)(cpuTime/10000);
		}
	}
