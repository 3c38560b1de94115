/*
 * Keeps one lazily created LocalFileServer and builds localhost URLs that point into it.
 * startServer replaces any running server. If construction throws IOException it tries the next
 * port number until one works, and buildUrl reads the actual port back from the server.
 */
package kr.co.sysavan.bodlebookiap;

import java.io.File;
import java.io.IOException;

public class ServerManager {
    private static ServerManager  instance;
    
    public static int port = 18080;
    public static String basePath = "";

    /**
     * The lazy singleton has no synchronization, so it relies on being called from one thread.
     */
    public static ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }
    
    private LocalFileServer server = null;
    
    public String buildUrl(String name, String tag) {
        if (server == null) {
            return "";
        } else {
            return String.format("http://localhost:%d/%s@%s", server.getPort(), name, tag);
        }
    }

    public LocalFileServer getServer(){
        return server;
    }
    public void startServer(int serverPort, String rootPath, LocalFileServer.Callback callback) {
        // Stopping first frees the previous server's port before a new one is bound.
        stopServer();
        
        //포트가 사용 중이면 다른 포트로 시도하는 코드 삽입..
        boolean retry = true;
        while (retry) {
            retry = false;
            try {
                File rootDir = new File(rootPath).getAbsoluteFile();
                server = new LocalFileServer(serverPort, rootDir, callback);
            } catch (IOException e) {
                retry = true;
                // Each IOException bumps the port by one and retries, with no upper limit on
                // attempts.
                serverPort++;
            }
        }        
    }
    
    public void stopServer() {
        if (server != null ) {
            server.stop();
            server = null;
        }
    }

}
