import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import com.altabex.AltabexSSLTunnelSocketFactory;

// Opens a tunnel through an SSL VPN proxy and sends GET / to the target through it.
// Arguments: proxyHost proxyPort targetHost targetPort session idletime
public class TunnelExample
{
	public static void main(String[] args) throws Exception
	{
		Socket socket = AltabexSSLTunnelSocketFactory.getInstance().createSSLTunnelSocket(
				args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]), args[4], Integer.parseInt(args[5]));
		OutputStream out = socket.getOutputStream();
		// HTTP/1.0 with no keep-alive, so the server closes after its reply and the read loop
		// below ends at end of stream.
		out.write(("GET / HTTP/1.0\r\nHost: " + args[2] + "\r\n\r\n").getBytes("US-ASCII"));
		out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		for (String line; (line = in.readLine()) != null; )
			System.out.println(line);
		socket.close();
	}
}
