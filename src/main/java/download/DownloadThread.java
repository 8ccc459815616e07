/*
 * Runs network downloads on a worker thread over FileConnection. run waits on the thread's own
 * monitor until a Request is present, then passes requests that carry their own endpoint to
 * downloadFile and all others to downloadWithRetry, which builds an API URL from the PoolManager
 * settings. Both methods report through task fields: state goes 1, 2, 3 and then -1, and they also
 * set sent, errorCode and session. The thread's connection field holds the open connection while a
 * request runs. fetchTile is a standalone variant that can buffer, gunzip and store a body, and
 * PoolManager.concurrency is shared state that downloadWithRetry reads and rewrites to choose how
 * parameters travel.
 */
package download;

import app.GameEngine;
import app.json.Request;
import app.ui3.ProgressBar;
import app.util.ApiService;
import app.util.Md5Hex;
import connection.Connector;
import connection.FileConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class DownloadThread extends Thread {

    /**
     * Numbers the thread names: the first instance is HT_0, the next HT_1, and so on.
     */
    static int threadCount;
    /**
     * Copy of GameEngine.startTime taken at construction, at the start of run and on each accepted
     * submit; getElapsed measures from it.
     */
    long startTime = 0;
    private Request task = null;
    /**
     * Set by downloadFile and downloadWithRetry to the open connection and cleared in their
     * finally blocks once it is closed; if close throws, the old reference stays.
     */
    FileConnection connection = null;
    /**
     * True from construction and after each accepted submit, and false once run finishes a task.
     * submit accepts work only while it is false, so a newly built thread refuses submit until its
     * first task completes.
     */
    boolean idle = true;
    volatile boolean cancelled = false;
    /**
     * When set, run leaves its loop after the current task instead of waiting for another.
     */
    boolean quitWhenDone = false;
    /**
     * Supplies the host, the proxy flag, the session and the concurrency mode that
     * downloadWithRetry reads and rewrites.
     */
    PoolManager settings;

    /**
     * A task given here runs as soon as the thread starts, without submit.
     */
    public DownloadThread(PoolManager settings, Request task) {
        super("HT_" + (
                threadCount++ ));
        this.settings = settings;
        this.task = task;
        idle = true;
        startTime = GameEngine.startTime;
    }

    /**
     * Fetches task.endpoint as given, streams the body into task.handler and shows a progress bar;
     * mode adds the X-Online-Host value. Results come back only through task fields: sent is true
     * only when the body arrived in full, errorCode holds the status and session holds a message
     * on failure.
     */
    public static void downloadFile(final DownloadThread thread, Request task, boolean mode, String ip) {
        ProgressBar progressBar = new ProgressBar();
        progressBar.setBounds( 0, 0, GameEngine.getScreenWidth(), ProgressBar.font.getHeight());
        progressBar.setValue(  0 );
        // This return comes before the try and before task.state or task.sent are touched, so no
        // cleanup runs and the bar is never attached.
        if ( null == GameEngine.eventQueue )
        {
            GameEngine.logTrace( "Engine is closed" );
            return;
        }
        // The bar is attached through the event queue rather than on this thread; the finally
        // block hands it to addListener the same way.
        GameEngine.eventQueue.enqueue( new Runnable()
        {
            public void run()
            {
                GameEngine.uiManager.attachView(progressBar,false);
            }
        });
        final StringBuffer url = new StringBuffer();
        task.sent = false;
        url.append(task.endpoint);

        int code = 0;
        InputStream reader = null;

        GameEngine.requestRepaint();
        task.state = 1;
        try {
            // A URL over 1024 characters fails at once with localized message 1044; the finally
            // block still runs, so state ends at -1.
            if( url.length() > 1024 ) {
                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1044 );
                return;
            }

            FileConnection conn = (FileConnection) Connector.openWithMode( url.toString(), 3 );
            // The connection is published on the thread so the finally block can close it.
            thread.connection = conn;

            if ( mode )
            {
                conn.rename("X-Online-Host", ApiService.getServerHost());
            }

            if ( task.baseUrl != null && !task.baseUrl.equals( "" ) )
            {
                thread.connection.rename( "Referer", task.baseUrl );
            }
            GameEngine.requestRepaint();
            task.state = 2;
            thread.connection.delete("GET");
            // getAttributes is called after delete("GET") and its result is treated as the
            // response status.
            code = thread.connection.getAttributes();

            GameEngine.requestRepaint();
            task.state = 3;
            // On a 400, a task with no earlier error code gets -1 and one that already had a code
            // gets 400. For example, errorCode 0 becomes -1 and errorCode 500 becomes 400.
            if ( 400 == code ) {
                if ( task.errorCode == 0 ) {
                    task.errorCode = -1;
                } else {
                    task.errorCode = code;
                }
                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1045 );
                return;
            } else if ( 200 != code ) {
                // Any other non-200 status is stored as it is and becomes the session text; for
                // example, 404 gives "Response Code 404".
                task.errorCode = code;
                GameEngine.logTrace( GameEngine.getLocalizedString( 1046 ) + code + " url=" + url.toString() );
                task.sent = false;
                task.session = "Response Code " + code;
                return;
            }
            task.errorCode = code;
            reader = conn.openInputStream();

            // getLength is cast to int; zero or a negative value is handled as an unknown length
            // and read until read returns zero or less.
            int length = (int) conn.getLength();

            if ( length <= 0 ) {
                byte[] buf = new byte[65536];
                long  duration = System.currentTimeMillis();
                // The loop ends when read returns zero or less, or when 120 s pass between chunks.
                // duration is reset after every chunk, so the limit applies to each gap and not to
                // the whole body.
                while ( (length = reader.read(buf,0,buf.length)) > 0 && System.currentTimeMillis() - duration < 120000L ) {
                    Thread.sleep(50);
                    duration = System.currentTimeMillis();
                    task.handler.write( buf, 0, length );
                }

                // Completion is judged against task.timeoutMs, not the 120 s loop limit: sent
                // stays false only if the last gap reached timeoutMs.
                if ( System.currentTimeMillis()  - duration >= task.timeoutMs ) {
                    task.sent = false;
                } else {
                    task.sent = true;
                }

            } else {
                progressBar.setMaxValue( length );

                byte[] buf = new byte[65536];
                long  duration = System.currentTimeMillis();
                int bytesRead = 0;
                int read = 0;
                // Stops when the declared length is reached, when read returns -1, or after 120 s
                // without a non-zero read.
                while ( bytesRead != length && read != -1 && System.currentTimeMillis() - duration < 120000L ) {
                    read = reader.read(buf);

                    if ( read != 0 ) {
                        duration = System.currentTimeMillis();
                        task.handler.write(buf, 0, read);
                        // setValue gets the count from before this chunk is added, so the bar
                        // trails by one chunk.
                        progressBar.setValue(bytesRead);
                    }
                    Thread.sleep(50);
                    bytesRead += read;
                }
                // A mismatch between the declared length and what the handler holds is only
                // logged; sent is decided by bytesRead below.
                if ( length != task.handler.length() )
                {
                    GameEngine.logTrace("doExtenalRequest file length error,want:" + length + " get:" + task.handler.length() );
                }

                // For example, a 200000-byte body read in full gives sent true, while a stream
                // that ends at 150000 bytes leaves it false.
                if ( bytesRead == length )
                    task.sent = true;
                else {
                    task.sent = false;
                }

            }

        } catch ( SecurityException ex ) {
            // A SecurityException disables the engine, keeps the exception text as session and
            // shows localized message 133 through showTimedMessage.
            GameEngine.setEnabled( false );
            task.sent = false;
            task.session = ex.toString();
            GameEngine.showTimedMessage( GameEngine.getLocalizedString( 133 ), 5, true);
        } catch (Exception ex) {
            task.sent = false;
            task.session = ex.toString();
            GameEngine.logError( -1088, ex );
        } catch (final Throwable ex) {
            // Throwables that are not Exceptions are only logged; sent keeps the false set at the
            // start and session is not changed.
            GameEngine.logError( -2018, ex );
            ex.printStackTrace();
            System.gc();
        } finally {
            // Runs on every exit from the try, early returns included. It closes the stream, then
            // the connection, marks state -1 and passes the bar to addListener on the event queue.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    GameEngine.logError( -1089, ex );
                }
            }

            try {
                if ( null != thread.connection )
                    thread.connection.close();
                thread.connection = null;
            } catch (Exception ex) {
                GameEngine.logError( -1090, ex );
            }

            GameEngine.requestRepaint();
            task.state = -1;

            GameEngine.eventQueue.enqueue(new Runnable()
            {
                public void run()
                {
                    GameEngine.uiManager.addListener( progressBar );
                }
            });

        }
    }

    /**
     * Sends the task as an API request to the server host, or to ip when wapProxyEnabled, reads
     * the whole response into memory and hands it to task.extractFrame. A failure while waiting
     * for the status, or a body that extractFrame rejects, sets retry; the method then calls
     * itself again after a one-second pause while retries and time remain.
     */
    public static void downloadWithRetry(DownloadThread thread, Request task, boolean wapProxyEnabled, String ip) {
        // Start of this attempt only. Each recursive retry takes a new value, so timeoutMs bounds
        // each attempt rather than the total.
        long startDuration = System.currentTimeMillis();
        boolean retry = false;
        FileConnection connection = null;
        String[] languages = GameEngine.languages;
        StringBuffer url = new StringBuffer();

        int code = 0;
        ByteArrayOutputStream stream = null;
        InputStream reader = null;

        task.sent = false;
        url.append("http://");
        if ( wapProxyEnabled ) {
            url.append(ip);
        }
        else
        {
            url.append(ApiService.getServerHost());
        }
        String sessionId = thread.settings.getSession();
        url.append(ApiService.apiPath);
        url.append( "?lang=" + GameEngine.language);

        String params = task.encodeParams();

        boolean get = false;
        // Parameters under 900 characters go in the query, leaving room under the 1024-character
        // URL cap; longer ones are left out of the URL, unless POST is off (concurrency -1).
        if ( params.length() < 900 || thread.settings.concurrency == -1 ) {
            url.append("&req=");
            url.append(params);
            get = true;
        }

        // The session value is appended verbatim after '&', with no parameter name added here.
        if (sessionId != null && !sessionId.equals("")) {
            url.append('&');
            url.append(sessionId);
        }
        GameEngine.requestRepaint();
        task.state = 1;
        try {

            // req can pass the 900 check and still push the URL over 1024 once the host, path,
            // language and session are added. In that case the request fails here with message
            // 1044 and is not retried.
            if( url.length() > 1024 ) {
                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1044 );
                return;
            }

            connection = (FileConnection) Connector.openWithMode( url.toString(), 3 );
            // Stored on the thread so the finally block can close and clear it.
            thread.connection = connection;
            if ( wapProxyEnabled )
            {
                connection.rename("X-Online-Host", ApiService.getServerHost());
            }
            GameEngine.requestRepaint();
            task.state = 2;
            // POST is used only for long parameters while concurrency is 0 or 1; a completed POST
            // sets it to 1. For any other value, long parameters fall to the else branch and the
            // request goes as GET without req.
            if ( ( thread.settings.concurrency == 0 || thread.settings.concurrency == 1 ) && !get ) {
                OutputStream byteArrayOutputStream = null;
                try {
                    byte[] data = params.getBytes( "US-ASCII" );
                    // The body is written in 8192-byte chunks with a 100 ms pause between chunks,
                    // and addProgress always receives the full step. For example, 20000 bytes go
                    // as 8192, 8192 and 3616 and report 24576.
                    int step = 8192;
                    connection.delete("POST");
                    byteArrayOutputStream = connection.openOutputStream();
                    for ( int pos = 0; pos < data.length; pos += step ) {
                        byteArrayOutputStream.write( data, pos, data.length > pos + step ? step : data.length - pos);
                        task.addProgress(step);
                        if ( pos + step < data.length )
                            Thread.sleep( 100L );
                    }
                    byteArrayOutputStream.close();
                    thread.settings.concurrency = 1;
                } catch ( Exception ex) {
                    // posting failed; later calls skip POST and this request fails
                    connection.delete("GET");
                    thread.settings.concurrency = -1;
                    throw ex;
                }
            }
            else
            {
                connection.delete("GET");
            }

            try {
                code = connection.getAttributes();
            } catch ( Throwable ex ) {
                // a failure while waiting for the response allows a retry
                retry = true;
                throw ex;
            }
            GameEngine.requestRepaint();
            task.state = 3;
            if ( 400 == code ) {
                if ( task.errorCode == 0 ) {
                    task.errorCode = -1;
                } else {
                    task.errorCode = code;
                }
                // A 400 answer to a GET also sets concurrency to -1, so later long parameters go
                // in the query string as well.
                if ( get )
                    thread.settings.concurrency = -1;

                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1045 );
                return;
            } else if ( 200 != code ) {
                task.errorCode = code;
                GameEngine.logTrace( GameEngine.getLocalizedString( 1046 ) + code + " url=" + url.toString() );
                task.sent = false;
                task.session = "Response Code " + code;
                return;
            }
            task.errorCode = code;
            reader = connection.openInputStream();

            int length = (int) connection.getLength();

            // With a known length, each read asks for at most the bytes still missing. The loop
            // stops at the length, at -1, or after timeoutMs without a positive read.
            if ( length > 0 ) {
                stream = new ByteArrayOutputStream( Math.min( length, 65536 ) );
                byte[] buf = new byte[65536];
                long  duration = System.currentTimeMillis();
                int bytesRead = 0;
                int read = 0;
                while ( bytesRead != length && read != -1 && System.currentTimeMillis() - duration < task.timeoutMs ) {
                    read = reader.read(buf, 0, Math.min( buf.length, length - bytesRead ));
                    if ( read > 0) {
                        duration = System.currentTimeMillis();
                        stream.write(buf, 0, read);
                    }
                    bytesRead += read;
                    Thread.sleep( 50 );
                }
                byte[] b = stream.toByteArray();
                stream.close();
                // A body that extractFrame rejects triggers a retry and leaves sent false;
                // otherwise sent depends on whether the full declared length was read.
                if (!task.extractFrame(b)) {
                    retry = true;
                }
                else if ( bytesRead == length )
                {
                    task.sent = true;
                }
                else {
                    task.sent = false;
                }
            } else {
                // With an unknown length, 1024-byte chunks are read until read returns zero or
                // less or a gap reaches timeoutMs.
                stream = new ByteArrayOutputStream(1024);

                byte[] buf = new byte[1024];
                long  duration = System.currentTimeMillis();
                while ( (length = reader.read(buf,0,buf.length)) > 0 && System.currentTimeMillis() - duration < task.timeoutMs ) {
                    Thread.sleep( 50 );
                    if ( length > 0)
                        duration = System.currentTimeMillis();
                    stream.write(buf, 0, length);
                }
                byte[] b = stream.toByteArray();
                int bytesRead = b.length;
                // Here success is measured from startDuration: an accepted body counts as sent
                // only if the whole attempt took less than timeoutMs.
                if (!task.extractFrame(b)) {
                    retry = true;
                }
                else if ( System.currentTimeMillis() - startDuration < task.timeoutMs )
                    task.sent = true;
                else {
                    task.sent = false;
                }
                stream.close();
            }

        } catch ( SecurityException ex ) {
            GameEngine.setEnabled( false );
            task.sent = false;
            task.session = ex.toString();
            GameEngine.showTimedMessage( GameEngine.getLocalizedString( 133 ), 5, true);
        } catch (Exception ex) {
            task.sent = false;
            task.session = ex.toString();
            GameEngine.logError( -1088, ex );
        } catch (final Throwable ex) {
            GameEngine.logError( -2018, ex );
            System.gc();
        } finally {
            // Unlike downloadFile, state is left as it is while a retry is pending, so the task
            // does not look finished between attempts.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    GameEngine.logError( -1089, ex );
                }
            }

            try {
                if ( null != thread.connection )
                    thread.connection.close();
                thread.connection = null;
            } catch (Exception ex) {
                GameEngine.logError( -1090, ex );
            }
            GameEngine.requestRepaint();
            if (!retry) task.state = -1;
        }

        try {
            // A retry needs retry set, time left within this attempt's timeoutMs, maxRetries above
            // zero and no engine shutdown. For example, maxRetries 2 allows at most three
            // attempts, and each retry decrements it.
            if ( retry && ( ( System.currentTimeMillis() - startDuration ) < task.timeoutMs ) && task.maxRetries > 0  && !GameEngine.shutdownStarted ) {
                try { Thread.sleep(1000); } catch (Exception ex) {}
                task.maxRetries--;
                downloadWithRetry(thread, task, wapProxyEnabled, ip);
            } else if ( retry ) {
                // When no further attempt is allowed, the state that the finally block skipped is
                // set to -1 here.
                task.state = -1;
            }
        } catch (Exception ex) {
            GameEngine.logError( -1088, ex );
        } catch (Throwable ex) {
            GameEngine.logError( -2018, ex );
        }
    }

    /**
     * Fetches task.endpoint without a thread, progress bar or repaint. The body goes to
     * task.handler when there is one; otherwise it is buffered, gunzipped if the response says
     * gzip, and stored with setResponseBytes.
     */
    public static void fetchTile(Request task) {
        StringBuffer url = new StringBuffer();
        FileConnection connection = null;

        int code = 0;
        ByteArrayOutputStream stream = null;
        InputStream reader = null;

        task.sent = false;
        url.append(task.endpoint);

        task.state = 1;
        try {
            if( url.length() > 1024 ) {
                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1044 );
                return;
            }
            connection = (FileConnection) Connector.openWithMode( url.toString(), 3 );
            task.state = 2;
            connection.delete("GET");
            // A browser User-Agent string is passed unless the endpoint contains the substring
            // checked here; the Referer follows when baseUrl is non-empty.
            if(!task.endpoint.contains("tianditu") ) {
                connection.rename("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36");
            }
            if ( task.baseUrl != null && !task.baseUrl.equals( "" ) )
            {
                connection.rename( "Referer", task.baseUrl );
            }
            code = connection.getAttributes();

            task.state = 3;
            if ( 400 == code ) {
                if ( task.errorCode == 0 ) {
                    task.errorCode = -1;
                } else {
                    task.errorCode = code;
                }
                task.sent = false;
                task.session = GameEngine.getLocalizedString( 1045 );
                return;
            } else if ( 200 != code ) {
                task.errorCode = code;
                GameEngine.logTrace( GameEngine.getLocalizedString( 1046 ) + code + " url=" + url.toString() );
                // For statuses other than 200 and 400, the error body is read with readResponse
                // and logged as UTF-8; a failure while reading it is only printed.
                try {
                    byte[] buffer = readResponse(connection, task.timeoutMs);
                    GameEngine.logTrace( GameEngine.getLocalizedString( 1046 ) + code + "," + (buffer == null? GameEngine.getLocalizedString( 48 ) : new String(buffer, "UTF8") ) );
                } catch (Exception e) { e.printStackTrace(); }
                task.sent = false;
                task.session = "Response Code " + code;
                return;
            }
            task.errorCode = code;
            reader = connection.openInputStream();

            int length = (int) connection.getLength();

            if ( length <= 0 ) {
                // With an unknown length the buffer is always created but is filled only when
                // there is no handler.
                stream = new ByteArrayOutputStream();

                byte[] buf = new byte[65536];
                long  duration = System.currentTimeMillis();
                while ( (length = reader.read(buf,0,buf.length)) > 0 && System.currentTimeMillis() - duration < 120000L ) {
                    Thread.sleep(50);
                    duration = System.currentTimeMillis();
                    if ( null == task.handler )
                        stream.write( buf, 0, length );
                    else
                        task.handler.write( buf, 0, length );
                }

                if ( System.currentTimeMillis()  - duration >= task.timeoutMs ) {
                    task.sent = false;
                } else {
                    task.sent = true;
                }

            } else {
                // With a known length and a handler, stream stays null, so b below is null and
                // nothing is stored.
                if ( null == task.handler )
                    stream = new ByteArrayOutputStream( Math.min( length, 65536 ) );

                byte[] buf = new byte[65536];
                long  duration = System.currentTimeMillis();
                int bytesRead = 0;
                int read = 0;
                while ( bytesRead != length && read != -1 && System.currentTimeMillis() - duration < 120000L ) {
                    read = reader.read(buf);

                    if ( read != 0 ) {
                        duration = System.currentTimeMillis();
                        if ( null == task.handler ) {
                            stream.write(buf, 0, read);
                        } else {
                            task.handler.write( buf, 0, read );
                        }
                    }
                    Thread.sleep(50);
                    bytesRead += read;
                }

                if ( bytesRead == length )
                    task.sent = true;
                else {
                    task.sent = false;
                }

            }
            byte[] b = null == stream ? null : stream.toByteArray();

            /*support gzip*/
            String encoding = connection.exists("content-encoding");
            if ( encoding != null && encoding.equals( "gzip" ) ) {
                b = gunzip( b );
            }

            // Only buffered bodies are stored; handler-fed bodies live in the handler alone.
            if ( null == task.handler )
                task.setResponseBytes( b );

        } catch ( SecurityException ex ) {
            GameEngine.setEnabled( false );
            task.sent = false;
            task.session = ex.toString();
            GameEngine.showTimedMessage( GameEngine.getLocalizedString( 133 ), 5, true);
        } catch (Exception ex) {
            task.sent = false;
            task.session = ex.toString();
            GameEngine.logTrace( task.endpoint );
            GameEngine.logError( -1088, ex );
        } catch (final Throwable ex) {
            GameEngine.logError( -2018, ex );
            System.gc();
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    GameEngine.logError( -1089, ex );
                }
            }

            try {
                // fetchTile closes its own local connection; thread.connection is not involved.
                if ( null != connection )
                    connection.close();
            } catch (Exception ex) {
                GameEngine.logError( -1090, ex );
            }
            task.state = -1;
        }
    }

    /**
     * Opens the input stream of an already answered connection and returns the whole body. It
     * reads until the declared length, until the end of the stream, or until a 120 s gap between
     * chunks.
     */
    static byte[] readResponse(FileConnection conn, int timeout) throws IOException, InterruptedException {
        InputStream reader = conn.openInputStream();
        try {
        int length = (int) conn.getLength();
        ByteArrayOutputStream stream = null;
        if ( length <= 0 ) {
            stream = new ByteArrayOutputStream();

            byte[] buf = new byte[65536];
            long  duration = System.currentTimeMillis();
            while ( (length = reader.read(buf,0,buf.length)) > 0 && System.currentTimeMillis() - duration < 120000L ) {
                Thread.sleep(50);
                duration = System.currentTimeMillis();
                stream.write( buf, 0, length );
            }
            System.currentTimeMillis();
        } else {
            stream = new ByteArrayOutputStream( Math.min( length, 65536 ) );

            byte[] buf = new byte[65536];
            long  duration = System.currentTimeMillis();
            int bytesRead = 0;
            int read = 0;
            while ( bytesRead != length && read != -1 && System.currentTimeMillis() - duration < 120000L ) {
                read = reader.read(buf);

                if ( read != 0 ) {
                    duration = System.currentTimeMillis();
                    stream.write( buf, 0, read );
                }
                Thread.sleep(50);
                bytesRead += read;
            }
        }
        return stream.toByteArray();
        } finally {
            // The stream is closed even when reading throws.
            reader.close();
        }
    }

    /**
     * Appends signKey= and an upper-case MD5 signature to url, joined with '?' when url has none
     * yet and with '&' otherwise.
     */
    public static String signUrl(String url)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( url );

        if ( url.indexOf( '?' ) < 0 )
            buffer.append( '?');
        else
            buffer.append( '&');

        buffer.append( GameEngine.inputState.signKey ).append( "=" );

        String str = buffer.toString().substring( 10 );
        String host = str.substring( str.indexOf( "/" ));
        String hashTmp = Md5Hex.md5String( host );

        // The second hash covers the path, signPrefix, the first hash in lower case, signSuffix
        // and the first hash in upper case; its upper-case form becomes the value.
        String hashStr = host + GameEngine.inputState.signPrefix + hashTmp.toLowerCase() + GameEngine.inputState.signSuffix + hashTmp.toUpperCase();
        String hash = Md5Hex.md5String( hashStr );
        hash = hash.toUpperCase();

        buffer.append( hash );
        return buffer.toString();

    }

    /**
     * Decompresses gzip data.
     *
     * @param input byte[] gzip data
     *
     * @return byte[] the decompressed data, or null for null or empty input
     */
    public static byte[] gunzip(byte[] input) {
        byte[] data = null;
        byte[] buf;
        if (input != null && input.length != 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(input);
            // A failure is logged and whatever was decompressed before it is returned. Input that
            // is not gzip at all fails in the GZIPInputStream constructor and gives an empty array
            // rather than null.
            try {
                InputStream in = null;

                in = new GZIPInputStream(bais);
                try {
                buf = new byte[256];

                int len;
                // Reads 256 bytes at a time until read reports -1.
                while ((len = in.read(buf)) >= 0) {
                    baos.write(buf, 0, len);
                }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                GameEngine.logError( -1088, e );
            }
            data = baos.toByteArray();
        }
        return data;
    }

    public int getElapsed () {
        // The difference between the engine's current startTime and the value captured at
        // construction, at run start or at the last submit, cast to int.
        return (int) ( GameEngine.startTime - startTime );
    }

    public boolean reset () {
        // Returns idle as it is; true means submit would refuse a new task.
        return idle;
    }

    public boolean submit ( Request task ) {
        // Refuses while idle is true. Otherwise it stores the task, sets idle, and wakes run,
        // which waits on this same object.
        if ( idle )
            return false;

        this.startTime = GameEngine.startTime;
        this.task = task;
        idle = true;
        synchronized (this) {
            this.notify();
        }
        return true;
    }

    /**
     * cancelled is volatile and notify wakes a waiting run loop; a task already running is
     * finished before the loop exits.
     */
    public void cancel()
    {
        cancelled = true;
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void run()
    {
        // onStart runs once before the loop, and onLoad runs once after the loop ends.
        GameEngine.onStart();

        startTime = GameEngine.startTime;
        // Clearing the flag here means a cancel made before the thread starts has no effect.
        cancelled = false;
        while( !cancelled ) {
            // An interruption or other failure while waiting is logged and the wait resumes; the
            // loop is left only once a task exists or cancel was called.
            while ( true ) {
                try {
                    synchronized (this) {
                        while ( !cancelled && null == task ) {
                            this.wait();
                        }
                    }
                } catch ( Exception ex ) {
                    GameEngine.logError( -1087, ex );
                    continue;
                }
                break;
            }

            if ( null != task ) {
                boolean enableWap = settings.wapproxyEnabled;
                // lastError picks the proxy mode: -1 keeps the settings value, 1 turns it on, and
                // any other value, including 0, turns it off.
                switch ( task.lastError ) {
                    case -1: break;
                    case 1:
                        enableWap = true;
                        break;
                    default:
                        enableWap = false;
                        break;
                }
                // Requests with their own endpoint are fetched as given; all others go to the API
                // URL built by downloadWithRetry.
                if ( null != task.endpoint )
                    downloadFile( this, task, enableWap, settings.host );
                else
                    downloadWithRetry( this, task, enableWap, settings.host );
            }

            // Clearing task and setting idle to false lets the thread accept the next submit;
            // quitWhenDone ends the loop after this task.
            task = null;
            idle = false;
            if ( quitWhenDone )
                cancelled = true;
        } // while
        cancelled = true;
        GameEngine.onLoad();

    } // run

}
