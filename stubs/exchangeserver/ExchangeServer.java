/*
 * Stand-in for the exchange server behind SERVERS.SRV_COMMON, which can't be had here: a small HTTP
 * server on 127.0.0.1 that takes the packets ConnectionUnit posts, keeps and prints them and
 * answers 200. Point the app at it with -Dexchange.server=http://127.0.0.1:PORT.
 * Run on its own: java -cp target/classes exchangeserver.ExchangeServer [port]
 */
package exchangeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ExchangeServer
{
	private final HttpServer oServer;
	private final List<String> aPackets = new ArrayList<String>();

	/** start on 127.0.0.1; port 0 takes a free one */
	public ExchangeServer(int nPort) throws IOException
	{
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange oExchange) throws IOException
			{
				InputStream oIn = oExchange.getRequestBody();
				ByteArrayOutputStream oBody = new ByteArrayOutputStream();
				byte[] aBuf = new byte[4096];
				int nRead;
				while ((nRead = oIn.read(aBuf)) != -1)
					oBody.write(aBuf, 0, nRead);
				String sPacket = oBody.toString("UTF-8");
				synchronized (aPackets)
				{
					aPackets.add(sPacket);
				}
				System.out.println("exchange server: " + oExchange.getRequestMethod() + " " + oExchange.getRequestURI() + " " + sPacket);
				byte[] aAnswer = "{\"result\":\"ok\"}".getBytes("UTF-8");
				oExchange.getResponseHeaders().set("Content-Type", "application/json");
				oExchange.sendResponseHeaders(200, aAnswer.length);
				oExchange.getResponseBody().write(aAnswer);
				oExchange.close();
			}
		});
		oServer.start();
	}

	/** the value for the exchange.server setting */
	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort();
	}

	/** the packets taken so far, oldest first */
	public List<String> getPackets()
	{
		synchronized (aPackets)
		{
			return new ArrayList<String>(aPackets);
		}
	}

	public void stop()
	{
		oServer.stop(0);
	}

	public static void main(String[] aArgs) throws IOException
	{
		ExchangeServer oServer = new ExchangeServer(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080);
		System.out.println("exchange server on " + oServer.getUrl());
	}
}
