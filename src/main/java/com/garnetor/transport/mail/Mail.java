/*
 * Runs a mail transport that polls an input server on a background thread, turns each fetched
 * message into a server connection, and hands it to a connection handler according to its method.
 * It also opens outgoing connections through an output server. load must run before start, because
 * start reads the input and output settings that load fills in and keeps in step with config
 * changes. start launches a FetcherThread and waits until that thread's first connection attempt
 * has succeeded or failed. The thread keeps running while the transport is started and it is still
 * the current fetcher, and it waits on lock until setHandler supplies a handler.
 */
package com.garnetor.transport.mail;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.ServerConnectionImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.MailConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;

public class Mail implements Transport {
    
    public static final String MAIL_INPUT_PASSWORD = "mail.input.password";

    
    private static final Category log = Category.getCategory("com.garnetor.transport.Mail");
    /**
     * Holds only POST; getMethods returns this shared set itself.
     */
    private static HashSet methods = new HashSet(4);

    private Output output;
    private Input input;
    private Configurable config;
    private Endpoint serverEndpoint;
    /**
     * Passed to Thread.sleep, so it is in milliseconds; it is used when the configured interval
     * can't be read or is reset to null.
     */
    private static int DEFAULT_SLEEP_INTERVAL;

    static {
	methods.add(TransportMethod.POST);
	DEFAULT_SLEEP_INTERVAL = 1000;
    }

    public void load(Configurable c) {
	// The config class is loaded once and cached in mailConfigClass; if it is missing, loadClass
	// throws NoClassDefFoundError.
	MailConfig config = (MailConfig) c.narrow(mailConfigClass == null ? (mailConfigClass = loadClass("org.garnetor.transport.config.MailConfig")) : mailConfigClass);
	// The raw Configurable is kept so destroy can remove the same listeners added below.
	this.config = c;

	Input input = new Input();

	if (config.getInput() == null) {
	    throw new RuntimeException(c.getName() + " transport doesn't contain input section");
	}

	try {
	    if (config.getInput().getServer() != null) {
		input.server = new Endpoint(config.getInput().getServer());
	    } else
		input.server = null;
	} catch (MalformedURLException e) {
	    throw new RuntimeWrappedException(e);
	}
	input.password = config.getInput().getPassword();

	// Any failure reading the interval falls back to the default instead of failing the load.
	try {
	    input.sleepInterval = config.getInput().getSleepInterval();
	} catch (Exception e) {
	    input.sleepInterval = DEFAULT_SLEEP_INTERVAL;
	}

	this.config.addVetoableChangeListener(input);
	this.input = input;

	Output output = new Output();

	if (config.getOutput() == null) {
	    throw new RuntimeException(c.getName() + " transport doesn't contain output section");
	}

	try {
	    if (config.getOutput().getServer() != null) {
		output.server = new Endpoint(config.getOutput().getServer());
	    } else
		output.server = null;
	} catch (MalformedURLException e) {
	    throw new RuntimeWrappedException(e);
	}
	output.from = config.getOutput().getFrom();

	// The reverse path is stored as the endpoint's path; start reads output.from back from it, and
	// a later 'from' change rewrites it.
	serverEndpoint = new Endpoint(config.getScheme(), null, null, -1, null, output.from);

	this.config.addVetoableChangeListener(output);
	this.output = output;
    }

    public synchronized void destroy() {
	// The null checks let destroy run even if load never ran or failed partway.
	if (started)
	    stop();

	if (input != null)
	    config.removeVetoableChangeListener(input);
	if (output != null)
	    config.removeVetoableChangeListener(output);
    }

    private boolean started = false;
    /**
     * Volatile because the fetcher thread compares itself with this field on each loop; replacing
     * it makes an older thread leave its loops.
     */
    private volatile FetcherThread fetcher;
    public synchronized void start(URI endpoint) throws TransportStartException {
	if (started)
	    stop();

	// A given endpoint replaces the one built in load, and its path becomes the reverse path
	// below.
	if (endpoint != null) {
	    serverEndpoint = new Endpoint(endpoint);
	}

	if (input.server == null ) {
	    throw new TransportStartException("Couldn't start '" + serverEndpoint + "' server - input server isn't specified");
	}

	output.from = serverEndpoint.getPath();
	if (output.from == null) {
	    throw new TransportStartException("Couldn't start '" + serverEndpoint + "' server - reverse path (output/from) isn't specified");
	}

	log.info("Starting '" + serverEndpoint + "' server");
	started = true;

	FetcherThread fetcher = new FetcherThread(this);
	this.fetcher = fetcher;
	// The monitor is taken before the thread starts, so the thread's notify can't run until wait
	// has released it, and the wake-up is never missed.
	synchronized (fetcher) {
	    fetcher.start();
	    // wait only first run
	    try {
		fetcher.wait();
		// Set only when the first connection attempt threw IOException.
		if (fetcher.exception != null) {
		    throw new TransportStartException(fetcher.exception);
		}
	    } catch (InterruptedException e) {
		// nothing
	    }
	}
    }

    /**
     * Clears the flag without joining; the fetcher notices at its next loop check, at the latest
     * after its current sleep.
     */
    public synchronized void stop() {
	if (!started)
	    return;
	log.info("Stopping '" + serverEndpoint + "' server");
	started = false;
    }

    public synchronized boolean isStarted() {
	return started;
    }

    static class FetcherThread extends Thread {

	public Exception exception;
	private final Mail mail;

	public FetcherThread(Mail mail) {
	    super("MailFetcher");
	    this.mail = mail;
	    firstRun = true;
	}

	private boolean firstRun;

	public void run() {
	    // The password reaches the connection as a property only when one is configured; otherwise
	    // the properties map is null.
	    Map conProperties = null;
	    if (mail.input.password != null) {
		conProperties = new HashMap();
		conProperties.put(MAIL_INPUT_PASSWORD, mail.input.password);
	    }

	    try {
		while (mail.started && mail.fetcher == this) {
		    // The inner loop drains messages back to back; only a poll that yields nothing ends it
		    // and leads to the sleep below.
		    while (mail.started && mail.fetcher == this) {

			// Starting at 404 makes a null connection or a null message count as an empty mailbox.
			int sc = HttpURLConnection.HTTP_NOT_FOUND;
			ClientConnection con = mail.input.server.newConnection(TransportMethod.GET, conProperties);

			// The first connection that comes back without an IOException clears any error and
			// wakes start.
			synchronized (this) {
			    if (firstRun) {
				synchronized (this) {
				    FetcherThread.this.exception = null;
				    firstRun = false;
				    notify();
				}
			    }
			}

			if (con != null) {
			    InputMessage message = con.getInputMessage();

			    if (message != null) {
				sc = message.getStatusCode();
			    }
			}

			if (sc == HttpURLConnection.HTTP_NOT_FOUND)
			    break;

			// con is not null here, because sc changes from 404 only when both the connection and
			// its message were present.
			InputMessage message = con.getInputMessage();

			try {

			    // defaults to POST

			    String strMethod = message.getStringHeader("x-wasp-method");
			    // The x-wasp-method header overrides the POST default.
			    TransportMethod method;
			    if (strMethod != null)
				method = TransportMethod.fromString(strMethod);
			    else
				method = TransportMethod.POST;

			    // Each header becomes a one-element list in the query map; for example, the header
			    // to with the value /svc becomes to -> ["/svc"].
			    Map query = null;
			    Set headerNames = message.getHeaderNames();
			    if (headerNames != null) {
				query = new HashMap(headerNames.size());
				for (Iterator i = headerNames.iterator(); i.hasNext(); ) {
				    String paramName = (String) i.next();
				    String paramValue = message.getStringHeader(paramName);
				    ArrayList paramValues = new ArrayList(1);
				    paramValues.add(paramValue);
				    query.put(paramName, paramValues);
				}
			    }

			    String path = message.getStringHeader("to");
			    Endpoint endpoint = new Endpoint(mail.serverEndpoint.getScheme(),
							     null, null, -1, null, path, null, query);
			    MailURI uri = new MailURI(endpoint);

			    // The client address is taken from x-wasp-client, then from, then return-path, and
			    // surrounding angle brackets are removed, so "<box>" becomes "box".
			    String clientAddress = message.getStringHeader("x-wasp-client");
			    if (clientAddress == null)
				clientAddress = message.getStringHeader("from");
			    if (clientAddress == null)
				clientAddress = message.getStringHeader("return-path");
			    if (clientAddress != null && clientAddress.length() > 0 && clientAddress.charAt(0) == '<' && clientAddress.charAt(clientAddress.length() - 1) == '>')
				clientAddress = clientAddress.substring(1, clientAddress.length() - 1);

			    ServerConnectionImpl serverConnection = new ServerConnectionImpl(method, uri, clientAddress);
			    serverConnection.setInputMessage(message);
			    serverConnection.setOutputMessage(null);

			    // wait if nessesary
			    synchronized (mail.lock) {
				// Blocks until setHandler stores a handler and notifies lock.
				if (mail.handler == null)
				    mail.lock.wait();
			    }

			    // Method values 0 to 3 select post, get, put and delete; any other value is only
			    // logged.
			    switch (method.value()) {
			    case 0:
				mail.handler.handlePost(serverConnection);
				break;
			    case 1:
				mail.handler.handleGet(serverConnection);
				break;
			    case 2:
				mail.handler.handlePut(serverConnection);
				break;
			    case 3:
				mail.handler.handleDelete(serverConnection);
				break;
			    default:
				log.error("Can't handle method " + method);
				break;
			    }
			} finally {
			    // The message is closed even if the handler throws.
			    message.close();
			}
		    }
		    Thread.sleep(mail.input.sleepInterval);
		}
	    } catch (IOException e) {
		// A failure on the first run goes back to the waiting start call; later failures are only
		// logged.
		if (firstRun) {
		    synchronized (this) {
			firstRun = false;
			FetcherThread.this.exception = e;
			notify();
		    }
		} else {
		    log.error("Error while trying to fetch new messages from " + mail.input.server, e);
		}
		synchronized (mail) {
		    // Only the current fetcher clears started, so a thread that has been replaced can't
		    // stop a transport that was restarted.
		    if (mail.fetcher == this)
			mail.started = false;
		}
	    } catch (InterruptedException e) {
		synchronized (mail) {
		    if (mail.fetcher == this)
			mail.started = false;
		}
	    }
	}
    }

    protected void handle(Object object) {
    };

    private Object lock = new Object();
    private ConnectionHandler handler;

    /**
     * The old handler is read outside the lock; notify wakes a fetcher waiting for a handler.
     */
    public ConnectionHandler setHandler(ConnectionHandler handler) {
	ConnectionHandler oldHandler = this.handler;
	synchronized (lock) {
	    this.handler = handler;
	    lock.notify();
	}

	return oldHandler;
    }

    /**
     * The properties mail.output.server and mail.output.from override the configured server and
     * reverse path for this connection only. A location without a leading slash gets one, so "svc"
     * becomes "/svc". from is added as a parameter only when it is non-empty.
     */
    public synchronized ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException {
	Endpoint outServer = output.server;

	if (properties != null) {
	    String value = (String) properties.get("mail.output.server");

	    if (value != null) {
		outServer = new Endpoint(value);
	    }
	}

	if (outServer == null)
	    throw new IOException("Output server for '" + serverEndpoint + "' transport isn't specified");

	String location = uri.getLocation();

	if (location != null && location.length() > 0 && location.charAt(0) != '/') {
	    location = '/' + location;
	}

	Endpoint endpoint = new Endpoint(outServer, location);
	String from = serverEndpoint.getPath();

	if (properties != null) {
	    String value = (String) properties.get("mail.output.from");

	    if (value != null)
		from = value;
	}

	if (from != null && from.length() > 0)
	    endpoint.setParameter("from", from);

	return endpoint.newConnection(method, properties);
    }
    
    public Set getMethods()
    {
        return methods;
    }

    /**
     * Bit value 2 is always set, and 1 is added when an input server is configured, so the result
     * is 3 with an input server and 2 without one.
     */
    public int getType() {
	int type = 2;

	if (input != null && input.server != null) {
	    type |= 1;
	}
	return type;
    }

    /**
     * Returns null unless the endpoint's path is this transport's reverse path; otherwise MailURI
     * gives the x-wasp-path parameter if there is one.
     */
    public String getLocalPath(URI endpoint) {
	if (!output.from.equals(endpoint.getPath()))
	    return null;

	return new MailURI(endpoint).getPath();
    }

    public Endpoint[]   getAbsolutePath(String location) throws MalformedURLException
    {
        Endpoint endpoint = new Endpoint(serverEndpoint);
        
        // The location is appended unencoded, so "svc" gives the query x-wasp-path=svc.
        endpoint.setQuery(MailURI.PATH_PARAMETER + "=" + location);

        Endpoint[] paths = new Endpoint[1];
        paths[0] = endpoint;

	return paths;
    }

    /**
     * Keeps the output server and reverse path in step with config changes; a malformed server URL
     * vetoes the change.
     */
    public class Output implements VetoableChangeListener {
	public Endpoint server;
	public String from;

	synchronized public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
	    if (event.getPropertyName().equals("server")) {
		try {
		    server = null;
		    if (event.getNewValue() != null)
			server = new Endpoint((String) event.getNewValue());
		} catch (MalformedURLException e) {
		    throw new PropertyVetoException(e.getMessage(), event);
		}
	    } else if (event.getPropertyName().equals("from")) {
		from = (String) event.getNewValue();
		// start and newConnection read the reverse path from serverEndpoint, so it is updated too.
		serverEndpoint.setPath(from);
	    }
	}
    }

    /**
     * Keeps the input server, password and poll interval in step with config changes; a null
     * interval restores the default.
     */
    public class Input implements VetoableChangeListener {
	public Endpoint server;
	public String password;
	public int sleepInterval;

	synchronized public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
	    if (event.getPropertyName().equals("server")) {
		try {
		    if (event.getNewValue() != null)
			server = new Endpoint((String) event.getNewValue());
		    else
			server = null;
		} catch (MalformedURLException e) {
		    throw new PropertyVetoException(e.getMessage(), event);
		}
	    } else if (event.getPropertyName().equals("password")) {
		password = (String) event.getNewValue();
	    } else if (event.getPropertyName().equals("sleepInterval")) {
		if (event.getNewValue() != null)
		    sleepInterval = ((Integer) (event.getNewValue())).intValue();
		else
		    sleepInterval = DEFAULT_SLEEP_INTERVAL;
	    }
	}
    }

    /**
     * Turns a missing class into a NoClassDefFoundError so callers don't have to handle a checked
     * exception.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    static Class mailConfigClass;
}
