/*
 * A stand-in for the Evernote service; not the real service. One loopback HTTP server keeps
 * users, tokens, notebooks and notes in memory and answers:
 *   POST /oauth                 the sign-in stand-in (no OAuth): for oauth_consumer_key, a token
 *                               for the signed-in user, as oauth_token, edam_userId and
 *                               edam_noteStoreUrl in a form-encoded reply
 *   POST /edam/user             UserStore.getNoteStoreUrl
 *   POST /edam/note/s<userId>   NoteStore.listNotebooks, createNotebook, createNote
 * The /edam calls speak Thrift binary over HTTP with evernote-api's own protocol and type
 * classes; a reply echoes the call's sequence id and carries the result in field 0, an
 * EDAMUserException in field 1 (bad token, missing or duplicate name, ENML that does not parse
 * or whose root is not en-note) or an EDAMNotFoundException in field 3 (unknown notebook guid).
 * Each user added gets a default notebook. start() starts it once per process and points
 * soicha.evernote.url at it.
 */
package standin.evernote;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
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
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import standin.Loopback;

public class EvernoteStandIn {

	private static EvernoteStandIn running;

	public static class User {
		public final int id;
		public final String username;
		public final List<Notebook> notebooks = new ArrayList<Notebook>();
		/** Notes as stored, content included. */
		public final List<Note> notes = new ArrayList<Note>();

		User(int id, String username) {
			this.id = id;
			this.username = username;
		}
	}

	/** A TTransport over an in-memory request body and reply. */
	private static class MemoryTransport extends TTransport {
		private final ByteArrayInputStream in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		MemoryTransport(byte[] request) {
			in = new ByteArrayInputStream(request);
		}

		public boolean isOpen() {
			return true;
		}

		public void open() {
		}

		public void close() {
		}

		public int read(byte[] buf, int off, int len) {
			return in.read(buf, off, len);
		}

		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}
	}

	private final HttpServer server;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private Integer signInUserId = null;
	private int nextUserId = 1001;
	private int updateCount = 0;

	private EvernoteStandIn() throws IOException {
		server = Loopback.serve("/", this::handle,
				(exchange, e) -> respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)), null);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the stand-in once per process and points EvernoteUtil and EvernoteSession at it. */
	public static synchronized EvernoteStandIn start() {
		if (running == null) {
			try {
				running = new EvernoteStandIn();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("soicha.evernote.url", running.baseUrl);
		return running;
	}

	/** "http://127.0.0.1:port" */
	public String baseUrl() {
		return baseUrl;
	}

	// ---- putting data in and reading it back

	/** A new user with a default notebook named "<username>'s notebook". */
	public synchronized User addUser(String username) {
		User user = new User(nextUserId++, username);
		users.put(user.id, user);
		addNotebook(user, username + "'s notebook").setDefaultNotebook(true);
		return user;
	}

	public synchronized User user(int id) {
		return users.get(id);
	}

	/** The user that /oauth signs in; without one, the first user added. */
	public synchronized void setSignInUser(int userId) {
		signInUserId = userId;
	}

	/** A token for the user, as a test would have stored it. */
	public synchronized String issueToken(int userId) {
		// Tokens issued here never expire and are checked only by looking them up in the tokens
		// map, whereas Evernote's authentication tokens carry an expiry and stop working after it.
		String token = "S=s" + userId + ":U=" + Integer.toHexString(userId) + ":" + new BigInteger(80, random).toString(16);
		tokens.put(token, users.get(userId));
		return token;
	}

	public synchronized Notebook addNotebook(User user, String name) {
		Notebook notebook = new Notebook();
		notebook.setGuid(UUID.randomUUID().toString());
		notebook.setName(name);
		notebook.setDefaultNotebook(false);
		notebook.setServiceCreated(System.currentTimeMillis());
		notebook.setServiceUpdated(notebook.getServiceCreated());
		notebook.setUpdateSequenceNum(++updateCount);
		user.notebooks.add(notebook);
		return notebook;
	}

	public String noteStoreUrl(User user) {
		return baseUrl + "/edam/note/s" + user.id;
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/oauth")) {
			String reply;
			synchronized (this) {
				reply = signIn(new String(body, StandardCharsets.UTF_8));
			}
			if (reply == null) {
				respond(exchange, 401, "text/plain", "no user to sign in or no consumer key".getBytes(StandardCharsets.UTF_8));
			} else {
				respond(exchange, 200, "application/x-www-form-urlencoded", reply.getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/edam/user") || path.startsWith("/edam/note/")) {
			byte[] reply;
			try {
				synchronized (this) {
					reply = thrift(path.equals("/edam/user"), body);
				}
			} catch (TException e) {
				throw new IOException(e);
			}
			respond(exchange, 200, "application/x-thrift", reply);
		} else {
			respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Only oauth_consumer_key is read, and any non-empty value is accepted. No signature, nonce,
	 * callback or verifier is checked, and the token secret is sent back empty, whereas Evernote's
	 * OAuth sign-in takes several round trips and checks the consumer's signature.
	 */
	private String signIn(String form) throws IOException {
		String consumerKey = null;
		for (String pair : form.split("&")) {
			if (pair.startsWith("oauth_consumer_key=")) {
				consumerKey = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
			}
		}
		Integer userId = signInUserId;
		if (userId == null && !users.isEmpty()) {
			userId = users.keySet().iterator().next();
		}
		if (consumerKey == null || consumerKey.length() == 0 || userId == null || !users.containsKey(userId)) {
			return null;
		}
		User user = users.get(userId);
		return "oauth_token=" + URLEncoder.encode(issueToken(userId), "UTF-8") + "&oauth_token_secret=&edam_shard=s" + userId
				+ "&edam_userId=" + userId + "&edam_noteStoreUrl=" + URLEncoder.encode(noteStoreUrl(user), "UTF-8");
	}

	private byte[] thrift(boolean userStore, byte[] request) throws TException {
		MemoryTransport transport = new MemoryTransport(request);
		TBinaryProtocol prot = new TBinaryProtocol(transport);
		TMessage call = prot.readMessageBegin();
		String token = null;
		TBase<?> argument = null;
		prot.readStructBegin();
		while (true) {
			TField field = prot.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == 1 && field.type == TType.STRING) {
				token = prot.readString();
			} else if (field.id == 2 && field.type == TType.STRUCT && call.name.equals("createNotebook")) {
				argument = new Notebook();
				argument.read(prot);
			} else if (field.id == 2 && field.type == TType.STRUCT && call.name.equals("createNote")) {
				argument = new Note();
				argument.read(prot);
			} else {
				TProtocolUtil.skip(prot, field.type);
			}
			prot.readFieldEnd();
		}
		prot.readStructEnd();
		prot.readMessageEnd();

		try {
			Object success = call(userStore, call.name, token, argument);
			prot.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			prot.writeStructBegin(new TStruct(call.name + "_result"));
			if (success instanceof String) {
				prot.writeFieldBegin(new TField("success", TType.STRING, (short) 0));
				prot.writeString((String) success);
			} else if (success instanceof List) {
				List<?> list = (List<?>) success;
				prot.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
				prot.writeListBegin(new TList(TType.STRUCT, list.size()));
				for (Object element : list) {
					((TBase<?>) element).write(prot);
				}
				prot.writeListEnd();
			} else {
				prot.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
				((TBase<?>) success).write(prot);
			}
			prot.writeFieldEnd();
			prot.writeFieldStop();
			prot.writeStructEnd();
		} catch (EDAMUserException | EDAMNotFoundException e) {
			prot.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			prot.writeStructBegin(new TStruct(call.name + "_result"));
			boolean notFound = e instanceof EDAMNotFoundException;
			prot.writeFieldBegin(new TField(notFound ? "notFoundException" : "userException", TType.STRUCT, (short) (notFound ? 3 : 1)));
			((TBase<?>) e).write(prot);
			prot.writeFieldEnd();
			prot.writeFieldStop();
			prot.writeStructEnd();
		} catch (TApplicationException e) {
			prot.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
			e.write(prot);
		}
		prot.writeMessageEnd();
		return transport.out.toByteArray();
	}

	/**
	 * No rate limit or account quota is kept here, so no EDAMSystemException is ever sent back,
	 * unlike Evernote, which answers with one when an account reaches its rate limit.
	 */
	private Object call(boolean userStore, String method, String token, TBase<?> argument)
			throws EDAMUserException, EDAMNotFoundException, TApplicationException {
		User user = token == null ? null : tokens.get(token);
		if (userStore && method.equals("getNoteStoreUrl")) {
			return noteStoreUrl(authorized(user));
		}
		if (!userStore && method.equals("listNotebooks")) {
			List<Notebook> list = new ArrayList<Notebook>();
			for (Notebook notebook : authorized(user).notebooks) {
				list.add(notebook.deepCopy());
			}
			return list;
		}
		if (!userStore && method.equals("createNotebook")) {
			return createNotebook(authorized(user), (Notebook) argument);
		}
		if (!userStore && method.equals("createNote")) {
			return createNote(authorized(user), (Note) argument);
		}
		throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + method + "'");
	}

	private static User authorized(User user) throws EDAMUserException {
		if (user == null) {
			throw userException(EDAMErrorCode.INVALID_AUTH, "authenticationToken");
		}
		return user;
	}

	private Notebook createNotebook(User user, Notebook request) throws EDAMUserException {
		// The name is trimmed and then checked only for being empty and for a case-insensitive
		// clash. Evernote also enforces a length limit on notebook names and rejects names with
		// leading or trailing spaces rather than trimming them.
		String name = request == null || request.getName() == null ? "" : request.getName().trim();
		if (name.length() == 0) {
			throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Notebook.name");
		}
		for (Notebook notebook : user.notebooks) {
			if (notebook.getName().equalsIgnoreCase(name)) {
				throw userException(EDAMErrorCode.DATA_CONFLICT, "Notebook.name");
			}
		}
		Notebook notebook = addNotebook(user, name);
		if (request.isSetDefaultNotebook() && request.isDefaultNotebook()) {
			for (Notebook other : user.notebooks) {
				other.setDefaultNotebook(false);
			}
			notebook.setDefaultNotebook(true);
		}
		return notebook.deepCopy();
	}

	private Note createNote(User user, Note request) throws EDAMUserException, EDAMNotFoundException {
		if (request == null || request.getTitle() == null || request.getTitle().trim().length() == 0) {
			throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.title");
		}
		if (request.getContent() == null) {
			throw userException(EDAMErrorCode.DATA_REQUIRED, "Note.content");
		}
		// Only well-formedness and the root element's name are tested. The ENML DTD and its rules
		// on allowed elements and attributes, which Evernote enforces, are not applied, so content
		// Evernote would reject can be stored here.
		if (!"en-note".equals(rootElement(request.getContent()))) {
			throw userException(EDAMErrorCode.ENML_VALIDATION, "Note.content");
		}
		Note note = request.deepCopy();
		String notebookGuid = null;
		for (Notebook notebook : user.notebooks) {
			if (request.isSetNotebookGuid() ? notebook.getGuid().equals(request.getNotebookGuid()) : notebook.isDefaultNotebook()) {
				notebookGuid = notebook.getGuid();
			}
		}
		if (notebookGuid == null) {
			EDAMNotFoundException e = new EDAMNotFoundException();
			e.setIdentifier("Note.notebookGuid");
			e.setKey(request.getNotebookGuid());
			throw e;
		}
		long now = System.currentTimeMillis();
		note.setGuid(UUID.randomUUID().toString());
		note.setNotebookGuid(notebookGuid);
		// Only the length is filled in. Evernote also sets contentHash on a created note, and that
		// field stays unset in this stub.
		note.setContentLength(request.getContent().getBytes(StandardCharsets.UTF_8).length);
		if (!note.isSetCreated()) {
			note.setCreated(now);
		}
		note.setUpdated(now);
		if (!note.isSetActive()) {
			note.setActive(true);
		}
		note.setUpdateSequenceNum(++updateCount);
		user.notes.add(note);
		Note reply = note.deepCopy();
		reply.unsetContent();
		return reply;
	}

	/** The root element's name, or null if the content is not well-formed XML. No DTD is fetched. */
	private static String rootElement(String content) {
		final String[] root = { null };
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (root[0] == null) {
						root[0] = qName;
					}
				}
			};
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(new InputSource(new StringReader(content)));
			return root[0];
		} catch (Exception e) {
			return null;
		}
	}

	private static EDAMUserException userException(EDAMErrorCode code, String parameter) {
		EDAMUserException e = new EDAMUserException(code);
		e.setParameter(parameter);
		return e;
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
