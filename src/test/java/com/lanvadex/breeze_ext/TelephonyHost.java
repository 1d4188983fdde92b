package com.lanvadex.breeze_ext;

import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridgeImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The telephony host's part in the adaptor tests: it hands each adaptor a TelephonyCallback that
 * records the calls, and serves the callback URL where Bamboo posts its answers for the Arkadin
 * bridge.
 */
public final class TelephonyHost {
	private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
	private final HttpServer server;
	public final TelephonyCallback callback;

	public TelephonyHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/arkadin", ex -> {
			try {
				Element trans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
				for (Node n = trans.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						ArkadinBridgeImpl.getInstance().enqueueRequestFromBamboo(n);
					}
				}
				ex.sendResponseHeaders(200, -1);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		callback = (TelephonyCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TelephonyCallback.class },
				(proxy, m, args) -> {
					if (m.getName().equals("getCallBackServerHostName")) {
						return host;
					}
					calls.add(new Object[] { m.getName(), args });
					return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
	}

	/** Waits up to 20 s for the next not yet taken callback of that name and returns its arguments. */
	public Object[] await(String method) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Object[] call : calls) {
				if (call[0].equals(method) && calls.remove(call)) {
					return (Object[]) call[1];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + method + " callback; got " + names());
	}

	private String names() {
		StringBuilder b = new StringBuilder();
		for (Object[] call : calls) {
			b.append(call[0]).append(' ');
		}
		return b.toString();
	}
}
