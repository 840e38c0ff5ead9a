/*
 * Serves the visualizer's commands over the kernel's endpoint monitor and a list of loaded traces,
 * choosing the command first by activeType and then by the action arguments. Live traces live in
 * the monitor and are found by hash through innerGetTraceForHash. Loaded traces are LoadedTrace
 * objects built from saved zips and held in mLoaded. When a trace is loaded it is re-hashed until
 * its hash matches no live or loaded trace. Live traces are rendered as HDS trees (the list, a
 * trace tree, one request's detail) and can be saved as a zip in the layout LoadedTrace reads
 * back.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.Layer0Factory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * Access to the request traces that the kernel's endpoint monitor holds: active:visualizerStart,
 * Stop, Clear, SetFilter (data), Load (data, a saved trace zip) and Data (the list of traces);
 * and, on endpoint id "visualizer", action2=Data with trace plus detail, response, primary or
 * save, and action=Delete with data, the trace hash. Loaded traces answer from their zip.
 */
public class VisualizerAccessor extends StandardAccessorImpl
{
	/**
	 * Indexed by the bit position of a request's verb flag, so verb 1<<k reads VERBS[k]. For
	 * example, verb 4 has two trailing zeros and reads EXISTS.
	 */
	private static final String[] VERBS = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT" };
	/**
	 * A copy-on-write list, because the accessor is declared thread-safe and requests may add,
	 * remove and iterate at once; each iteration sees a snapshot.
	 */
	private final List<LoadedTrace> mLoaded = new CopyOnWriteArrayList<LoadedTrace>();

	public VisualizerAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		INKFRequestReadOnly req = aContext.getThisRequest();
		EndpointMonitor monitor = (EndpointMonitor)Layer0Factory.getMonitorInstance();
		// Without activeType the call is the endpoint-id form, handled by the Delete branch or by
		// onData.
		String type = req.argumentExists("activeType") ? req.getArgumentValue("activeType") : "";
		Object result = Boolean.TRUE;
		if (type.equals("visualizerStart") || type.equals("visualizerStop"))
		{
			monitor.setStarted(type.equals("visualizerStart"));
		}
		else if (type.equals("visualizerClear"))
		{
			// Clear empties both the live and the loaded traces.
			monitor.getTraces().clear();
			mLoaded.clear();
		}
		else if (type.equals("visualizerSetFilter"))
		{
			monitor.setFilter(aContext.source("arg:data", String.class));
		}
		else if (type.equals("visualizerLoad"))
		{
			LoadedTrace loaded = new LoadedTrace(aContext.source("arg:data", IBinaryStreamRepresentation.class), aContext);
			// Re-hashes as long as the hash matches a live trace or one already loaded.
			while (innerGetTraceForHash(monitor, loaded.getHash()) != null || getLoaded(loaded.getHash()) != null)
			{
				loaded.newHash();
			}
			mLoaded.add(loaded);
		}
		else if (type.equals("visualizerData"))
		{
			result = listTraces(monitor);
		}
		else if ("Delete".equals(req.argumentExists("action") ? req.getArgumentValue("action") : null))
		{
			String hash = req.getArgumentValue("data");
			// The hash is removed from both sets, since the lookups find it in at most one of
			// them.
			monitor.getTraces().remove(innerGetTraceForHash(monitor, hash));
			mLoaded.remove(getLoaded(hash));
		}
		else
		{
			// onData builds and dates its own response, so this path returns instead of reaching
			// the shared response below.
			onData(aContext, monitor);
			return;
		}
		aContext.createResponseFrom(result).setExpiry(0);
	}

	/** action2=Data: a trace's tree, one request's detail, response or primary, or the saved zip. */
	private void onData(INKFRequestContext aContext, EndpointMonitor aMonitor) throws Exception
	{
		INKFRequestReadOnly req = aContext.getThisRequest();
		String hash = req.getArgumentValue("trace");
		// Both lookups run; a hash found in neither throws. When a loaded trace matches, it
		// answers instead of the live one.
		EndpointMonitor.RequestTrace trace = innerGetTraceForHash(aMonitor, hash);
		LoadedTrace loaded = getLoaded(hash);
		if (trace == null && loaded == null)
		{
			throw new NKFException("Trace not found", hash);
		}
		// response is checked before primary, and either one ends the call, so detail and save are
		// ignored when also given.
		for (String part : new String[] { "response", "primary" })
		{
			if (req.argumentExists(part))
			{
				String index = req.getArgumentValue(part);
				if (loaded != null)
				{
					loaded.getResponse(aContext, index, part.equals("primary")).setExpiry(0);
				}
				else
				{
					// For a live trace the index must parse as an int within the capture list, or
					// parsing or get throws.
					Object[] rep = captured(getRequestCapture(trace, Integer.parseInt(index)), part.equals("primary"));
					INKFResponse response = aContext.createResponseFrom(rep[0]);
					response.setMimeType((String)rep[1]);
					response.setExpiry(0);
				}
				return;
			}
		}
		Object result;
		if (req.argumentExists("detail"))
		{
			result = loaded != null ? loaded.getTraceDetail(aContext, req.getArgumentValue("detail")) : detail(trace, Integer.parseInt(req.getArgumentValue("detail")));
		}
		else if (req.argumentExists("save"))
		{
			// Saving works only on live traces; a hash that matched only a loaded trace throws
			// here.
			if (trace == null)
			{
				throw new NKFException("Only live traces are saved", hash);
			}
			result = new ByteArrayRepresentation(save(aContext, trace));
		}
		else
		{
			// With none of the optional arguments, the whole trace tree is returned.
			result = loaded != null ? loaded.getTraceView(aContext) : traceTree(trace);
		}
		aContext.createResponseFrom(result).setExpiry(0);
	}

	/**
	 * Linear search by hash, returning null when no loaded trace matches.
	 */
	private LoadedTrace getLoaded(String aHash)
	{
		for (LoadedTrace t : mLoaded)
		{
			if (t.getHash().equals(aHash))
			{
				return t;
			}
		}
		return null;
	}

	/** /traces: started, filter, and a trace per hash: request, timestamp, duration, loaded. */
	private IHDSNode listTraces(EndpointMonitor aMonitor)
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("traces");
		b.addNode("started", aMonitor.isStarted());
		b.addNode("filter", aMonitor.getFilter());
		for (EndpointMonitor.RequestTrace t : aMonitor.getTraces())
		{
			addTrace(b, t.getHash(), t.getIdentifier(), t.getTimestamp(), t.getDuration(), false);
		}
		for (LoadedTrace t : mLoaded)
		{
			addTrace(b, t.getHash(), t.getRootRequest(), t.getTimestamp(), t.getDuration(), true);
		}
		return b.getRoot();
	}

	private static void addTrace(HDSBuilder b, String aHash, String aRequest, long aTimestamp, long aDuration, boolean aLoaded)
	{
		b.pushNode("trace");
		b.addNode("hash", aHash);
		b.addNode("request", aRequest);
		// Here the timestamp is shown as a Date string in the JVM's default time zone, while
		// traceTree and save keep the raw number.
		b.addNode("timestamp", new java.util.Date(aTimestamp).toString());
		b.addNode("duration", aDuration);
		b.addNode("loaded", aLoaded);
		b.popNode();
	}

	/** /trace: hash, identifier, timestamp, duration and the root request with its sub-requests nested. */
	private static IHDSNode traceTree(EndpointMonitor.RequestTrace aTrace)
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("trace");
		b.addNode("hash", aTrace.getHash());
		b.addNode("identifier", aTrace.getIdentifier());
		b.addNode("timestamp", aTrace.getTimestamp());
		b.addNode("duration", aTrace.getDuration());
		// Parent -1 selects the top-level captures. Each nested level rescans the whole list, so n
		// captures cost up to n squared checks.
		addRequests(b, aTrace.getCaptures(), -1);
		return b.getRoot();
	}

	private static void addRequests(HDSBuilder b, List<EndpointMonitor.RequestCapture> aCaptures, int aParent)
	{
		for (int i = 0; i < aCaptures.size(); i++)
		{
			// Captures point to their parent by index in the same list; for example, parents -1,
			// 0, 0 nest captures 1 and 2 under capture 0.
			if (aCaptures.get(i).getParent() == aParent)
			{
				addRequest(b, aCaptures, i);
			}
		}
	}

	/** A request: index, identifier, verb, endpoint, time, and its sub-requests nested. */
	private static void addRequest(HDSBuilder b, List<EndpointMonitor.RequestCapture> aCaptures, int aIndex)
	{
		EndpointMonitor.RequestCapture c = aCaptures.get(aIndex);
		b.pushNode("request");
		b.addNode("index", aIndex);
		b.addNode("identifier", c.getRequest().getRequest().getIdentifier());
		b.addNode("verb", verb(c));
		b.addNode("endpoint", c.getEndpoint());
		b.addNode("time", c.getTime());
		addRequests(b, aCaptures, aIndex);
		b.popNode();
	}

	private static String verb(EndpointMonitor.RequestCapture aCapture)
	{
		// Reads the lowest set bit of the verb; for example, verb 2 gives SINK.
		return VERBS[Integer.numberOfTrailingZeros(aCapture.getRequest().getRequest().getVerb())];
	}

	/** /detail: trace (the request's own fields) and request (it with its sub-requests). */
	private static IHDSNode detail(EndpointMonitor.RequestTrace aTrace, int aIndex)
	{
		List<EndpointMonitor.RequestCapture> captures = aTrace.getCaptures();
		EndpointMonitor.RequestCapture c = captures.get(aIndex);
		INKFRequestReadOnly r = c.getRequest().getRequest();
		INKFResponseReadOnly resp = c.getResponse();
		HDSBuilder b = new HDSBuilder();
		b.pushNode("detail");
		b.pushNode("trace");
		b.addNode("hash", aTrace.getHash());
		b.addNode("index", aIndex);
		b.addNode("identifier", r.getIdentifier());
		b.addNode("verb", verb(c));
		b.addNode("endpoint", c.getEndpoint());
		// A missing response counts as expired, and a missing class or mime type is written as an
		// empty string, so every field is always present.
		b.addNode("isExpired", resp == null || resp.isExpired());
		b.addNode("reqRep", r.getRepresentationClass() == null ? "" : r.getRepresentationClass().getName());
		b.addNode("respRep", resp == null || resp.getRepresentation() == null ? "" : resp.getRepresentation().getClass().getName());
		b.addNode("mime", resp == null || resp.getMimeType() == null ? "" : resp.getMimeType());
		b.addNode("primary", c.getPrimary() != null);
		b.addNode("requestScope", c.getRequest().getRequestScope().getDepth());
		b.addNode("resolvedScope", resp == null ? "" : String.valueOf(((IInternalResponseMeta)resp.getMeta()).getResolvedScope()));
		b.addNode("time", c.getTime());
		b.popNode();
		// The request element follows the trace element inside detail and is rebuilt from this
		// index down through its sub-requests.
		addRequest(b, captures, aIndex);
		return b.getRoot();
	}

	/** The captured response or primary and its mime type. */
	private static Object[] captured(EndpointMonitor.RequestCapture aCapture, boolean aPrimary)
	{
		INKFResponseReadOnly resp = aCapture.getResponse();
		// primary returns the capture's primary with the octet-stream type every time; response
		// returns the response's representation and its mime type, falling back to octet-stream.
		Object rep = aPrimary ? aCapture.getPrimary() : resp == null ? null : resp.getRepresentation();
		String mime = aPrimary || resp == null || resp.getMimeType() == null ? "application/octet-stream" : resp.getMimeType();
		return new Object[] { rep, mime };
	}

	/** The zip that LoadedTrace reads: trace.xml, index.xml, detail/N.xml, response/N and primary/N with N.mime. */
	private static byte[] save(INKFRequestContext aContext, EndpointMonitor.RequestTrace aTrace) throws Exception
	{
		// Entries are written in this order: trace.xml, index.xml, then for each capture its
		// detail, response and primary.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(baos))
		{
			HDSBuilder b = new HDSBuilder();
			b.pushNode("trace");
			b.addNode("duration", aTrace.getDuration());
			b.addNode("timestamp_raw", aTrace.getTimestamp());
			b.addNode("hash", aTrace.getHash());
			b.addNode("request", aTrace.getIdentifier());
			// timestamp_raw keeps the numeric timestamp rather than the Date string that the trace
			// list shows.
			entry(zip, "trace.xml", aContext.transrept(b.getRoot(), byte[].class));
			entry(zip, "index.xml", aContext.transrept(traceTree(aTrace), byte[].class));
			List<EndpointMonitor.RequestCapture> captures = aTrace.getCaptures();
			for (int i = 0; i < captures.size(); i++)
			{
				entry(zip, "detail/" + i + ".xml", aContext.transrept(detail(aTrace, i), byte[].class));
				for (String dir : new String[] { "response/", "primary/" })
				{
					Object[] rep = captured(captures.get(i), dir.equals("primary/"));
					// A capture with no response or no primary gets neither that entry nor its
					// .mime file.
					if (rep[0] != null)
					{
						byte[] bytes;
						try
						{
							// A representation that cannot be turned into bytes falls back to its
							// toString text in UTF-8, so one capture does not fail the whole save.
							bytes = aContext.transrept(rep[0], byte[].class);
						}
						catch (Exception e)
						{
							bytes = rep[0].toString().getBytes(StandardCharsets.UTF_8);
						}
						entry(zip, dir + i, bytes);
						entry(zip, dir + i + ".mime", ((String)rep[1]).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		}
		// Read only after try-with-resources has closed the zip stream, which writes the zip's end
		// records; reading earlier would give a cut-off archive.
		return baos.toByteArray();
	}

	private static void entry(ZipOutputStream aZip, String aName, byte[] aBytes) throws Exception
	{
		aZip.putNextEntry(new ZipEntry(aName));
		aZip.write(aBytes);
		aZip.closeEntry();
	}

	/**
	 * The monitor's trace with that hash, or null when it holds none.
	 */
	public static EndpointMonitor.RequestTrace innerGetTraceForHash(EndpointMonitor aMonitor, String aHash)
	{
		// Linear scan; a null hash or a hash with no match returns null.
		for (EndpointMonitor.RequestTrace trace : aMonitor.getTraces())
		{
			if (trace.getHash().equals(aHash))
			{
				return trace;
			}
		}
		return null;
	}

	/**
	 * The capture at that index of the trace, in the order the requests were captured.
	 */
	public static EndpointMonitor.RequestCapture getRequestCapture(EndpointMonitor.RequestTrace aTrace, int aIndex)
	{
		List<EndpointMonitor.RequestCapture> captures = aTrace.getCaptures();
		// An index outside the capture list makes get throw IndexOutOfBoundsException.
		return captures.get(aIndex);
	}
}
