// Stand-in for the tracking server that configuration.sURL names, which cannot be had here. It
// serves the app's XML requests over HTTP on this machine from its own accounts, points and
// feedback, kept in memory. Start: java -cp target/classes trackingserver.TrackingServer PORT
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackingServer {
	public static class Account {
		public final String userName, password, email, phoneID;
		public final List<Map<String, String>> points = new CopyOnWriteArrayList<Map<String, String>>();

		Account(String userName, String password, String email) {
			this.userName = userName;
			this.password = password;
			this.email = email;
			this.phoneID = UUID.randomUUID().toString().replace("-", "");
		}
	}

	/** Accounts by callsign, which is matched without regard to case */
	public final Map<String, Account> accounts = new ConcurrentSkipListMap<String, Account>(String.CASE_INSENSITIVE_ORDER);
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<Map<String, String>>();
	private final AtomicInteger anonymousCount = new AtomicInteger(1000);
	private final HttpServer http;

	/** Starts serving on the port, or on a free one when it is 0 */
	public TrackingServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Tracking server at " + new TrackingServer(Integer.parseInt(args[0])).url());
	}

	/** The address to set as configuration.sURL */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/mobile/xmlrequest.php";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/**
	 * The form field XML holds the request. The app URL-encodes some parts of it and not others,
	 * so the field is decoded as a whole, as a form is; a picture may follow the request's element.
	 */
	public synchronized String answer(String body) {
		try {
			String xml = URLDecoder.decode(body.substring(body.indexOf("XML=") + 4), "UTF-8");
			Element request = firstElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(("<r>" + xml + "</r>").getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement());
			switch (request.getTagName()) {
				case "GetPhoneID": return getPhoneID(request);
				case "CreatePhoneAccount": return createPhoneAccount(request);
				case "GetViewID": return getViewID(text(request, "UserName"));
				case "GetTopUsers": return getTopUsers(Integer.parseInt(text(request, "Amount")));
				case "BulkUpdate": return bulkUpdate(request);
				case "GetLatestPoint": return getLatestPoint(text(request, "phoneID"));
				case "UserFeedback":
					feedback.add(children(request));
					return "OK";
			}
		}
		catch (Exception e) {
			System.err.println("Tracking server: bad request: " + e);
		}
		return "ERROR";
	}

	private String getPhoneID(Element request) {
		Element name = (Element)request.getElementsByTagName("UserName").item(0);
		Account account;
		if (name.getAttribute("is_anonymous").equals("true")) {
			account = new Account("Anonymous" + anonymousCount.incrementAndGet(), "", "");
			accounts.put(account.userName, account);
		}
		else {
			account = accounts.get(name.getTextContent());
			if (account == null || !md5(account.password).equalsIgnoreCase(text(request, "Password")))
				return "Invalid callsign or password";
		}
		return identity(account);
	}

	private String createPhoneAccount(Element request) {
		String userName = text(request, "UserName");
		String email = text(request, "Email");
		if (accounts.containsKey(userName))
			return "001";
		if (!userName.matches("[A-Za-z0-9]+"))
			return "002";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "004";
		Account account = new Account(userName, text(request, "Password"), email);
		accounts.put(userName, account);
		return identity(account);
	}

	private String getViewID(String userName) {
		Account account = accounts.get(userName);
		return account == null ? "No such callsign" : "<Response><PhoneID>" + account.phoneID + "</PhoneID></Response>";
	}

	private String getTopUsers(int amount) {
		List<Account> users = new ArrayList<Account>(accounts.values());
		users.sort(Comparator.comparingInt((Account a) -> a.points.size()).reversed());
		StringBuilder reply = new StringBuilder("<Users>");
		for (Account account : users.subList(0, Math.min(amount, users.size())))
			reply.append("<UserName>").append(account.userName).append("</UserName>");
		return reply.append("</Users>").toString();
	}

	private String bulkUpdate(Element request) {
		Account account = byPhoneID(text(request, "PhoneID"));
		if (account == null)
			return "ERROR";
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeName().equals("UpdateInfo"))
				account.points.add(children((Element)n));
		return "OK";
	}

	/** The newest point, with altitude, speed (km/h) and heading as whole numbers */
	private String getLatestPoint(String phoneID) {
		Account account = byPhoneID(phoneID);
		if (account == null || account.points.isEmpty())
			return "ERROR";
		Map<String, String> point = account.points.get(account.points.size() - 1);
		return "<Point><lat>" + point.get("Lat") + "</lat><lng>" + point.get("Lng") + "</lng>"
				+ "<alt>" + whole(point.get("alt")) + "</alt><speed>" + whole(point.get("speed")) + "</speed>"
				+ "<heading>" + whole(point.get("heading")) + "</heading></Point>";
	}

	private Account byPhoneID(String phoneID) {
		for (Account account : accounts.values())
			if (account.phoneID.equals(phoneID))
				return account;
		return null;
	}

	private static String identity(Account account) {
		return "<Response><PhoneID>" + account.phoneID + "</PhoneID><UserName>" + account.userName + "</UserName></Response>";
	}

	private static long whole(String number) {
		return Math.round(Double.parseDouble(number));
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element)n;
		throw new IllegalArgumentException("no request element");
	}

	private static String text(Element parent, String tag) {
		Node n = parent.getElementsByTagName(tag).item(0);
		return n == null ? "" : n.getTextContent();
	}

	private static Map<String, String> children(Element parent) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				values.put(n.getNodeName(), n.getTextContent());
		return values;
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
