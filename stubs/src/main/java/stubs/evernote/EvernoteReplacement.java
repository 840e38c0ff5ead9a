// Plain stand-in for the Evernote service (it can't be reached here): a small working replacement
// that keeps notebooks and notes in memory and answers only the calls the Evernote part makes.
package stubs.evernote;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.LazyMap;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves the user store and the note store at "/" over HTTPS, picking the call by the Thrift
 * method's name, with the key pair of the keystore named by javax.net.ssl.trustStore (password
 * javax.net.ssl.trustStorePassword, default changeit). Start: main [port], default 443.
 */
public class EvernoteReplacement implements HttpHandler
{
	private final Map<String, Notebook> mNotebooks = new LinkedHashMap<String, Notebook>();
	private final Map<String, Note> mNotes = new LinkedHashMap<String, Note>();
	private HttpsServer mServer;
	private int mUpdateCount;

	public static void main(String[] aArgs) throws Exception
	{
		start(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 443);
		System.out.println("Evernote replacement running");
	}

	public static EvernoteReplacement start(int aPort) throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		EvernoteReplacement result = new EvernoteReplacement();
		result.notebook("My Notebook", true);
		result.notebook("Work", false);
		result.mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		result.mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		result.mServer.createContext("/", result);
		result.mServer.start();
		return result;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void notebook(String aName, boolean aDefault)
	{
		Notebook n = new Notebook();
		n.setGuid(UUID.randomUUID().toString());
		n.setName(aName);
		n.setDefaultNotebook(aDefault);
		mNotebooks.put(n.getGuid(), n);
	}

	@Override
	public void handle(HttpExchange aExchange)
	{
		try
		{
			MemoryTransport t = new MemoryTransport(aExchange.getRequestBody().readAllBytes());
			TBinaryProtocol p = new TBinaryProtocol(t);
			TMessage call = p.readMessageBegin();
			Map<Short, Object> args = new LinkedHashMap<Short, Object>();
			p.readStructBegin();
			for (TField f = p.readFieldBegin(); f.type != TType.STOP; f = p.readFieldBegin())
			{
				if (f.type == TType.STRUCT)
				{
					TBase s = call.name.equals("findNotes") ? new NoteFilter() : new Note();
					s.read(p);
					args.put(f.id, s);
				}
				else if (f.type == TType.STRING || f.type == TType.BOOL || f.type == TType.I16 || f.type == TType.I32)
				{
					args.put(f.id, f.type == TType.STRING ? p.readString() : f.type == TType.BOOL ? (Object)p.readBool()
						: f.type == TType.I16 ? (Object)(int)p.readI16() : (Object)p.readI32());
				}
				else
				{
					TProtocolUtil.skip(p, f.type);
				}
				p.readFieldEnd();
			}
			p.readStructEnd();
			p.readMessageEnd();
			t.mOut.reset();
			p.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			p.writeStructBegin(new TStruct(call.name + "_result"));
			synchronized (this)
			{
				answer(call.name, args, p, "https://" + aExchange.getRequestHeaders().getFirst("Host"));
			}
			p.writeFieldStop();
			p.writeStructEnd();
			p.writeMessageEnd();
			byte[] reply = t.mOut.toByteArray();
			aExchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
			aExchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = aExchange.getResponseBody())
			{
				out.write(reply);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				aExchange.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored)
			{
			}
		}
		aExchange.close();
	}

	/** Writes the call's result field: success as field 0, or notFoundException as field 3. */
	private void answer(String aCall, Map<Short, Object> aArgs, TBinaryProtocol aOut, String aBase) throws Exception
	{
		// Any authentication token in field 1 is accepted without a check, whereas Evernote
		// rejects calls whose token is invalid or expired.
		String guid = aArgs.get((short)2) instanceof String ? (String)aArgs.get((short)2) : null;
		Note note = aArgs.get((short)2) instanceof Note ? (Note)aArgs.get((short)2) : null;
		if (note != null && note.isSetGuid())
		{
			guid = note.getGuid();
		}
		if (guid != null && !aCall.equals("createNote") && !mNotes.containsKey(guid))
		{
			EDAMNotFoundException e = new EDAMNotFoundException();
			e.setIdentifier("Note.guid");
			e.setKey(guid);
			aOut.writeFieldBegin(new TField("notFoundException", TType.STRUCT, (short)3));
			e.write(aOut);
			aOut.writeFieldEnd();
			return;
		}
		Object result;
		if (aCall.equals("checkVersion"))
		{
			result = (Integer)aArgs.get((short)2) == 1 && (Integer)aArgs.get((short)3) <= 25;
		}
		else if (aCall.equals("getNoteStoreUrl"))
		{
			// The note store URL is built from the request's Host header with a fixed shard path,
			// whereas Evernote returns the URL of the user's own shard.
			result = aBase + "/shard/s1/notestore";
		}
		else if (aCall.equals("listNotebooks"))
		{
			result = new ArrayList<Notebook>(mNotebooks.values());
		}
		else if (aCall.equals("getDefaultNotebook"))
		{
			result = mNotebooks.values().stream().filter(Notebook::isDefaultNotebook).findFirst().get();
		}
		else if (aCall.equals("getNote"))
		{
			Note n = mNotes.get(guid).deepCopy();
			if (!(Boolean)aArgs.get((short)3))
			{
				n.setContent(null);
			}
			result = n;
		}
		else if (aCall.equals("getNoteApplicationData"))
		{
			// Application data is always an empty map here, whereas Evernote returns the entries
			// stored for the note.
			result = new LazyMap();
		}
		else if (aCall.equals("deleteNote"))
		{
			// The note is dropped from memory outright, whereas Evernote's deleteNote only moves
			// it to the trash and marks it inactive, so getNote still finds it there.
			mNotes.remove(guid);
			result = ++mUpdateCount;
		}
		else if (aCall.equals("createNote") || aCall.equals("updateNote"))
		{
			Note old = mNotes.get(guid);
			if (old == null)
			{
				note.setGuid(UUID.randomUUID().toString());
				note.setCreated(System.currentTimeMillis());
			}
			else
			{
				note.setCreated(old.getCreated());
				note.setContent(note.isSetContent() ? note.getContent() : old.getContent());
				note.setNotebookGuid(note.isSetNotebookGuid() ? note.getNotebookGuid() : old.getNotebookGuid());
			}
			if (!note.isSetNotebookGuid())
			{
				note.setNotebookGuid(mNotebooks.values().stream().filter(Notebook::isDefaultNotebook).findFirst().get().getGuid());
			}
			note.setUpdated(System.currentTimeMillis());
			note.setUpdateSequenceNum(++mUpdateCount);
			note.setActive(true);
			mNotes.put(note.getGuid(), note);
			result = note;
		}
		else if (aCall.equals("findNotes"))
		{
			result = find((NoteFilter)aArgs.get((short)2), (Integer)aArgs.get((short)3), (Integer)aArgs.get((short)4));
		}
		else
		{
			throw new IllegalArgumentException("Not served by the replacement: " + aCall);
		}
		write(aOut, result);
	}

	/** Notes whose title or content hold every word of the filter, from offset, at most max. */
	private NoteList find(NoteFilter aFilter, int aOffset, int aMax)
	{
		List<Note> hits = new ArrayList<Note>();
		for (Note n : mNotes.values())
		{
			String text = (n.getTitle() + " " + n.getContent()).toLowerCase();
			boolean all = true;
			// Each word is matched as a plain substring of title and content, and a filter without
			// words matches every note; the filter's notebook, tag and order fields are ignored,
			// unlike Evernote, which applies its search grammar and those fields.
			for (String word : (aFilter.isSetWords() ? aFilter.getWords() : "").toLowerCase().split("\\s+"))
			{
				all &= text.contains(word);
			}
			if (all)
			{
				hits.add(n);
			}
		}
		NoteList result = new NoteList();
		result.setStartIndex(aOffset);
		result.setTotalNotes(hits.size());
		result.setNotes(new ArrayList<Note>(hits.subList(Math.min(aOffset, hits.size()), Math.min(aOffset + aMax, hits.size()))));
		return result;
	}

	private static void write(TBinaryProtocol aOut, Object aResult) throws Exception
	{
		byte type = aResult instanceof Boolean ? TType.BOOL : aResult instanceof String ? TType.STRING : aResult instanceof Integer ? TType.I32
			: aResult instanceof List ? TType.LIST : TType.STRUCT;
		aOut.writeFieldBegin(new TField("success", type, (short)0));
		if (aResult instanceof Boolean)
		{
			aOut.writeBool((Boolean)aResult);
		}
		else if (aResult instanceof String)
		{
			aOut.writeString((String)aResult);
		}
		else if (aResult instanceof Integer)
		{
			aOut.writeI32((Integer)aResult);
		}
		else if (aResult instanceof List)
		{
			List<?> list = (List<?>)aResult;
			aOut.writeListBegin(new TList(TType.STRUCT, list.size()));
			for (Object o : list)
			{
				((TBase)o).write(aOut);
			}
			aOut.writeListEnd();
		}
		else
		{
			((TBase)aResult).write(aOut);
		}
		aOut.writeFieldEnd();
	}

	/** Reads a request body from memory and collects the reply. */
	private static class MemoryTransport extends TTransport
	{
		private final byte[] mIn;
		private int mPos;
		private final java.io.ByteArrayOutputStream mOut = new java.io.ByteArrayOutputStream();

		MemoryTransport(byte[] aIn)
		{
			mIn = aIn;
		}

		@Override
		public boolean isOpen()
		{
			return true;
		}

		@Override
		public void open()
		{
		}

		@Override
		public void close()
		{
		}

		@Override
		public int read(byte[] aBuffer, int aOffset, int aLength)
		{
			int n = Math.min(aLength, mIn.length - mPos);
			System.arraycopy(mIn, mPos, aBuffer, aOffset, n);
			mPos += n;
			return n;
		}

		@Override
		public void write(byte[] aBuffer, int aOffset, int aLength)
		{
			mOut.write(aBuffer, aOffset, aLength);
		}
	}
}
