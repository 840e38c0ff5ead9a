// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.container.impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.layer0.util.PropertyConfiguration;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-in kernel: deploys module definitions, resolves identifiers to endpoints, runs them,
 * converts representations, caches responses and runs async requests on a thread pool sized by
 * dorvitor.scheduler.threadcount. The module.xml format is described in README.md.
 */
public class Kernel implements IKernel
{
	private PropertyConfiguration mConfiguration;
	private final KernelLogger mLogger;
	private final RepresentationCache mCache = new RepresentationCache();
	private final ThreadPoolExecutor mPool;
	private final List<ModuleImpl> mModules = new ArrayList<ModuleImpl>();
	private final List<SpaceImpl> mSpaces = new ArrayList<SpaceImpl>();
	private final EndpointMonitor mMonitor = new EndpointMonitor();
	private final SpaceImpl mHostSpace;

	public Kernel(PropertyConfiguration aConfiguration)
	{
		mConfiguration = aConfiguration;
		mLogger = new KernelLogger(Integer.parseInt(aConfiguration.getString("dorvitor.log.level", "2")), System.err);
		int threads = Integer.parseInt(aConfiguration.getString("dorvitor.scheduler.threadcount", "4"));
		aConfiguration.setProperty("dorvitor.scheduler.threadcount", Integer.toString(threads));
		mPool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r ->
		{
			Thread t = new Thread(r, "dorvitor-worker");
			t.setDaemon(true);
			return t;
		});
		mHostSpace = HostSpace.create(this);
		mSpaces.add(mHostSpace);
		Layer0Factory.setMonitorInstance(mMonitor);
	}

	/** Boots a kernel configured from the dorvitor.* system properties with every module.xml below aDirectory's src/main/resources, in folder order. */
	public static Kernel boot(File aDirectory) throws Exception
	{
		PropertyConfiguration config = new PropertyConfiguration();
		for (String name : System.getProperties().stringPropertyNames())
		{
			if (name.startsWith("dorvitor."))
			{
				config.setProperty(name, System.getProperty(name));
			}
		}
		Kernel kernel = new Kernel(config);
		List<File> folders;
		try (Stream<Path> files = Files.walk(new File(aDirectory, "src/main/resources").toPath()))
		{
			folders = files.filter(p -> p.endsWith("module.xml")).map(p -> p.getParent().toFile()).sorted().collect(Collectors.toList());
		}
		for (File folder : folders)
		{
			kernel.deploy(new File(folder, "module.xml"));
		}
		kernel.commission();
		return kernel;
	}

	/** Reads one module definition; endpoints that cannot be created keep their problem and stay unresolvable. */
	public void deploy(File aModuleXml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Element m = f.newDocumentBuilder().parse(aModuleXml).getDocumentElement();
		ModuleImpl module = new ModuleImpl(text(m, "uri"), text(m, "version"), text(m, "name"), text(m, "description"), aModuleXml.getAbsoluteFile().getParentFile().toURI());
		for (Element s : children(m))
		{
			if (s.getTagName().equals("space"))
			{
				boolean isPrivate = "true".equals(s.getAttribute("private"));
				SpaceImpl space = new SpaceImpl(module.getIdentifier() + (isPrivate ? "/private" + module.getSpaces().length : ""), module.getName(), isPrivate, mModules);
				module.addSpace(space);
				deploy(space, s, f);
				mSpaces.add(mSpaces.size() - 1, space);
			}
		}
		mModules.add(module);
	}

	/** Reads one space of a module definition: its endpoints, representations and imports. */
	private void deploy(SpaceImpl space, Element s, DocumentBuilderFactory f) throws Exception
	{
		for (Element e : children(s))
		{
			String kind = e.getTagName();
			if (kind.equals("import"))
			{
				space.addImport(e.getTextContent().trim());
			}
			else if (kind.equals("representation"))
			{
				space.addRepresentation(text(e, "name"), text(e, "class"));
			}
			else
			{
				EndpointEntry entry = new EndpointEntry(space, kind, text(e, "class"), text(e, "id"));
				for (Element c : children(e))
				{
					if (c.getTagName().equals("grammar"))
					{
						Map<String, String> arguments = new LinkedHashMap<String, String>();
						for (int a = 0; a < c.getAttributes().getLength(); a++)
						{
							arguments.put(c.getAttributes().item(a).getNodeName(), c.getAttributes().item(a).getNodeValue());
						}
						entry.addGrammar(c.getTextContent(), arguments);
					}
					else if (c.getTagName().equals("param"))
					{
						List<Element> inline = children(c);
						if (inline.isEmpty())
						{
							entry.addParam(c.getAttribute("name"), c.getTextContent().trim());
						}
						else
						{
							Document d = f.newDocumentBuilder().newDocument();
							d.appendChild(d.importNode(inline.get(0), true));
							entry.addParam(c.getAttribute("name"), d);
						}
					}
				}
				try
				{
					entry.setEndpoint((StandardEndpointImpl)Class.forName(text(e, "class")).getDeclaredConstructor().newInstance());
				}
				catch (Throwable t)
				{
					entry.setProblem(t);
					mLogger.logRaw(1, "Endpoint " + text(e, "class") + " not created: " + t);
				}
				space.addEntry(entry);
			}
		}
	}

	private static List<Element> children(Element aElement)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				result.add((Element)n);
			}
		}
		return result;
	}

	private static String text(Element aElement, String aChild)
	{
		for (Element c : children(aElement))
		{
			if (c.getTagName().equals(aChild))
			{
				return c.getTextContent().trim();
			}
		}
		return null;
	}

	/** Calls postCommission on every endpoint; one that fails keeps the failure as its problem. */
	public void commission()
	{
		for (EndpointEntry entry : entries())
		{
			ContextImpl context = endpointContext(entry);
			try
			{
				if (entry.getEndpoint() instanceof StandardTransportImpl)
				{
					((StandardTransportImpl)entry.getEndpoint()).setTransportContext(context, this);
				}
				entry.getEndpoint().commission(context);
			}
			catch (Throwable t)
			{
				entry.setProblem(t);
				mLogger.logRaw(1, "Endpoint " + entry.getName() + " failed to commission: " + t);
			}
		}
	}

	public void shutdown()
	{
		for (EndpointEntry entry : entries())
		{
			try
			{
				entry.getEndpoint().decommission(endpointContext(entry));
			}
			catch (Throwable t)
			{
				mLogger.logRaw(1, "Endpoint " + entry.getName() + " failed to decommission: " + t);
			}
		}
		mPool.shutdownNow();
	}

	private ContextImpl endpointContext(EndpointEntry aEntry)
	{
		RequestImpl r = new RequestImpl("endpoint:" + aEntry.getName(), new Session(), Collections.<ValueSpace>emptyList());
		return new ContextImpl(this, r, aEntry, null, null);
	}

	/** A context from which requests are issued from outside, as the start command does. */
	public ContextImpl createRootContext(Session aSession)
	{
		return new ContextImpl(this, new RequestImpl("root:", aSession, Collections.<ValueSpace>emptyList()), null, null, null);
	}

	/** Every endpoint that was created, host and modules. */
	List<EndpointEntry> entries()
	{
		List<EndpointEntry> result = new ArrayList<EndpointEntry>();
		for (SpaceImpl s : mSpaces)
		{
			for (EndpointEntry e : s.getEntries())
			{
				if (e.getEndpoint() != null)
				{
					result.add(e);
				}
			}
		}
		return result;
	}

	public List<ModuleImpl> getModules()
	{
		return mModules;
	}

	@Override
	public PropertyConfiguration getConfiguration()
	{
		return mConfiguration;
	}

	/** Takes a new configuration: the thread pool and log level follow it. */
	public void setConfiguration(PropertyConfiguration aConfiguration)
	{
		mConfiguration = aConfiguration;
		int threads = aConfiguration.getInt("dorvitor.scheduler.threadcount");
		if (threads > mPool.getMaximumPoolSize())
		{
			mPool.setMaximumPoolSize(threads);
			mPool.setCorePoolSize(threads);
		}
		else
		{
			mPool.setCorePoolSize(threads);
			mPool.setMaximumPoolSize(threads);
		}
		mLogger.setLevel(Integer.parseInt(aConfiguration.getString("dorvitor.log.level", "2")));
	}

	public int getPoolSize()
	{
		return mPool.getMaximumPoolSize();
	}

	SpaceImpl getHostSpace()
	{
		return mHostSpace;
	}

	@Override
	public RepresentationCache getRepresentationCache()
	{
		return mCache;
	}

	@Override
	public KernelLogger getLogger()
	{
		return mLogger;
	}

	/** The endpoint a request resolves to: by endpoint id, else the first literal grammar match, else the first match. */
	private Object[] resolve(RequestImpl aRequest, ContextImpl aFrom)
	{
		List<SpaceImpl> spaces = new ArrayList<SpaceImpl>(mSpaces);
		// A private space is seen only from its own endpoints.
		spaces.removeIf(SpaceImpl::isPrivate);
		if (aFrom.getEntry() != null)
		{
			spaces.remove(aFrom.getEntry().getSpace());
			spaces.add(0, aFrom.getEntry().getSpace());
		}
		Object[] placeholder = null;
		for (SpaceImpl s : spaces)
		{
			for (EndpointEntry e : s.getEntries())
			{
				if (e.getEndpoint() == null)
				{
					continue;
				}
				if (aRequest.getEndpointId() != null)
				{
					if (aRequest.getEndpointId().equals(e.getId()))
					{
						return new Object[] { e, Collections.emptyMap() };
					}
					continue;
				}
				for (Grammar g : e.getGrammars())
				{
					Map<String, String> captures = g.match(aRequest.getBase());
					if (captures != null && g.isLiteral())
					{
						return new Object[] { e, captures };
					}
					if (captures != null && placeholder == null)
					{
						placeholder = new Object[] { e, captures };
					}
				}
			}
		}
		return placeholder;
	}

	/** Starts a request on this thread; the future completes when the endpoint or a callback answers. */
	CompletableFuture<ResponseImpl> start(RequestImpl aRequest, ContextImpl aFrom) throws NKFException
	{
		return start(aRequest, aFrom, aFrom.getCaptureIndex());
	}

	/** aParent: the issuing request's capture, kept when an arg: reference resolves from the caller's caller. */
	private CompletableFuture<ResponseImpl> start(RequestImpl aRequest, ContextImpl aFrom, int aParent) throws NKFException
	{
		String id = aRequest.getBase();
		if (aRequest.getEndpointId() == null)
		{
			if (id.startsWith("arg:"))
			{
				return startArgument(aRequest, aFrom, aFrom.getRequest().getArgument(id.substring(4)), aParent);
			}
			if (id.startsWith("param:"))
			{
				Object value = aFrom.getEntry() == null ? null : aFrom.getEntry().getParam(id.substring(6));
				if (value == null)
				{
					throw new NKFException("Parameter not found", id);
				}
				return value instanceof String ? start(aRequest.redirect((String)value), aFrom, aParent) : CompletableFuture.completedFuture(new ResponseImpl(value));
			}
			for (ValueSpace vs : aRequest.getScopes())
			{
				if (vs.isCommissioned() && vs.contains(id))
				{
					ResponseImpl r = new ResponseImpl(vs.get(id));
					r.setNoCache();
					return CompletableFuture.completedFuture(r);
				}
			}
		}
		Object[] match = resolve(aRequest, aFrom);
		if (match == null)
		{
			throw new NKFException("Request Resolution Failure", aRequest.getIdentifier());
		}
		RequestImpl served = aRequest.withCaptures((Map<String, String>)match[1]);
		EndpointMonitor.RequestTrace trace = aFrom.getSession().getTrace();
		int capture = trace == null ? -1 : trace.begin(aRequest, aRequest.getPrimary(), aFrom, aParent, ((EndpointEntry)match[0]).getName());
		String key = aRequest.getCacheKey();
		if (key != null)
		{
			ResponseImpl hit = mCache.get(key);
			if (hit != null)
			{
				if (trace != null)
				{
					trace.end(capture, hit);
				}
				return CompletableFuture.completedFuture(hit);
			}
		}
		ContextImpl context = new ContextImpl(this, served, (EndpointEntry)match[0], aFrom, key);
		context.setCaptureIndex(capture);
		context.invoke();
		if (trace != null)
		{
			context.getFuture().whenComplete((r, t) -> trace.end(capture, r));
		}
		return context.getFuture();
	}

	/** arg:name answers the argument's value or response, or the resource its identifier names. */
	private CompletableFuture<ResponseImpl> startArgument(RequestImpl aRequest, ContextImpl aFrom, RequestImpl.Argument aArgument, int aParent) throws NKFException
	{
		boolean exists = aRequest.getVerb() == INKFRequestReadOnly.VERB_EXISTS;
		if (aArgument == null && exists)
		{
			return CompletableFuture.completedFuture(new ResponseImpl(Boolean.FALSE));
		}
		if (aArgument == null)
		{
			throw new NKFException("Argument not found", aRequest.getBase() + " in " + aFrom.getRequest().getIdentifier());
		}
		if (aArgument.isReference())
		{
			return start(aRequest.redirect(aArgument.mIdentifier), aFrom.getFrom() != null ? aFrom.getFrom() : aFrom, aParent);
		}
		ResponseImpl r = exists ? new ResponseImpl(Boolean.TRUE) : aArgument.mResponse != null ? ResponseImpl.from(aArgument.mResponse) : new ResponseImpl(aArgument.mValue);
		return CompletableFuture.completedFuture(r);
	}

	INKFAsyncRequestHandle issueAsync(RequestImpl aRequest, ContextImpl aFrom)
	{
		AsyncHandle handle = new AsyncHandle(aRequest, aFrom);
		mPool.execute(() ->
		{
			try
			{
				start(aRequest, aFrom).whenComplete(handle::done);
			}
			catch (Throwable t)
			{
				handle.done(null, t);
			}
		});
		return handle;
	}

	static ResponseImpl await(CompletableFuture<ResponseImpl> aFuture) throws NKFException
	{
		try
		{
			return aFuture.get();
		}
		catch (ExecutionException e)
		{
			Throwable cause = e.getCause();
			throw cause instanceof NKFException ? (NKFException)cause : new NKFException("Request failed", cause.toString(), cause);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new NKFException("Request interrupted", e.toString(), e);
		}
	}

	static NKFException toNKFException(Throwable aError, RequestImpl aRequest)
	{
		Throwable t = aError instanceof java.util.concurrent.CompletionException && aError.getCause() != null ? aError.getCause() : aError;
		return t instanceof NKFException ? (NKFException)t : new NKFException("Request failed", aRequest.getIdentifier() + ": " + t, t);
	}

	/** The response with its representation in the class the requester asked for. */
	ResponseImpl forRequester(ResponseImpl aResponse, Class aClass, ContextImpl aContext) throws NKFException
	{
		Object rep = aResponse.getRepresentation();
		if (aClass == null || rep == null || aClass.isInstance(rep))
		{
			return aResponse;
		}
		Object converted = aResponse.getConversion(aClass);
		if (converted == null)
		{
			converted = convert(rep, aClass, aContext);
			aResponse.putConversion(aClass, converted);
		}
		return aResponse.copyWith(converted);
	}

	/** Converts with the built-in conversions, else with a transreptor declaring a fitting target class. */
	Object convert(Object aRep, Class aClass, ContextImpl aContext) throws NKFException
	{
		if (aRep == null || aClass == null || aClass.isInstance(aRep))
		{
			return aRep;
		}
		Object result = Converter.convert(aRep, aClass);
		if (result != Converter.NONE)
		{
			return result;
		}
		for (EndpointEntry e : entries())
		{
			if (e.getEndpoint() instanceof StandardTransreptorImpl)
			{
				Class to = ((StandardTransreptorImpl)e.getEndpoint()).getToRepresentation();
				if (to != null && aClass.isAssignableFrom(to))
				{
					RequestImpl r = new RequestImpl("transrept:" + to.getName(), aContext.getSession(), aContext.getRequest().getScopes());
					r.setVerb(INKFRequestReadOnly.VERB_TRANSREPT);
					r.setPrimary(aRep);
					ContextImpl context = new ContextImpl(this, r, e, aContext, null);
					context.invoke();
					return await(context.getFuture()).getRepresentation();
				}
			}
		}
		throw new NKFException("Transreption failure", "no conversion from " + aRep.getClass().getName() + " to " + aClass.getName());
	}

	/** Handle of an async request: a listener or a join receives its response. */
	private class AsyncHandle implements INKFAsyncRequestHandle
	{
		private final RequestImpl mRequest;
		private final ContextImpl mFrom;
		private INKFAsyncRequestListener mListener;
		private ResponseImpl mResponse;
		private Throwable mError;
		private boolean mDone;

		AsyncHandle(RequestImpl aRequest, ContextImpl aFrom)
		{
			mRequest = aRequest;
			mFrom = aFrom;
		}

		synchronized void done(ResponseImpl aResponse, Throwable aError)
		{
			mResponse = aResponse;
			mError = aError;
			mDone = true;
			notifyAll();
			dispatch();
		}

		private void dispatch()
		{
			if (mDone && mListener != null)
			{
				INKFAsyncRequestListener listener = mListener;
				mListener = null;
				mPool.execute(() -> mFrom.callback(listener, mRequest, mResponse, mError));
			}
		}

		@Override
		public synchronized void setListener(INKFAsyncRequestListener aListener)
		{
			mListener = aListener;
			dispatch();
		}

		@Override
		public Object join() throws NKFException
		{
			synchronized (this)
			{
				while (!mDone)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new NKFException("Request interrupted", e.toString(), e);
					}
				}
			}
			if (mError != null)
			{
				throw toNKFException(mError, mRequest);
			}
			mFrom.noteDependency(mResponse);
			return forRequester(mResponse, mRequest.getRepresentationClass(), mFrom).getRepresentation();
		}
	}
}
