/*
 * Checks network reachability off the main thread by opening a TCP connection to a fixed host on
 * port 80, then passes true or false to a callback on the UI thread.
 */
package tj.agroinform.vineyard;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    private Consumer mConsumer;
    public interface Consumer { Boolean accept(Boolean internet); }

    public InternetCheck(Consumer consumer) {
        mConsumer = consumer;
        // Starts work at once; an AsyncTask runs only once, so each check needs a new instance.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // connectivity is assumed when a TCP connection to the host succeeds
            Socket sock = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("orchard-net.example", 80);

            // The ten-second limit bounds how long a caller waits for a false result.
            sock.connect(socketAddress, 10000);
            sock.close();

            return true;
        } catch (IOException e) { return false; }
    }

    @Override
    protected void onPostExecute(Boolean internet) { mConsumer.accept(internet); }
}
