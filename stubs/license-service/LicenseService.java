/*
 * Stand-in for the vendor's licence service, which cannot be reached from here. Like a licence server that knows
 * no licence for this installation, it refuses every request (403) and serves no licence; it logs each request.
 * Run: java LicenseService.java <port>  (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseService
{
    public static void main( final String[] args )
        throws Exception
    {
        final HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
        server.createContext( "/", exchange -> {
            System.out.println( "refused licence request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() );
            final byte[] body = "No license is available for this installation.".getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 403, body.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        server.start();
        System.out.println( "licence service stand-in listening on 127.0.0.1:" + args[0] );
    }
}
