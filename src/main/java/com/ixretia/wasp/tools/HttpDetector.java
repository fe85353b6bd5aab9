/*
 * Polls a URL until it answers, so that scripts can wait for an HTTP server to come up.
 * isHttpReady opens a connection and judges it: HTTP connections are judged by their status code,
 * other connection types count as ready once opened, and I/O errors count as not ready. main calls
 * it every two seconds until it succeeds or the timeout passes, and returns the outcome as an exit
 * code.
 */
package com.ixretia.wasp.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class HttpDetector {
    private boolean verbose=false;
    private void log(String message) {
        if(verbose) System.out.println(message);
    }

    private String spec=null;
    public void setUrl(String spec) {
        this.spec=spec;
    }

    /**
     * Status codes from 1 up to 399 count as ready. For example, 200 and 302 pass, while 404, 500
     * and the -1 returned for an unparsable reply fail.
     */
    private int errorsBeginAt=400;

    /**
     * setUrl must be called first, or an IllegalStateException is thrown. A malformed URL becomes
     * an IllegalArgumentException, which main does not catch.
     */
    public boolean isHttpReady() throws IllegalStateException, IllegalArgumentException {
        if(spec==null) throw new IllegalStateException("No url to check for is specified");
        log("Checking for "+spec);
        try {
            URL url=new URL(spec);
            try {
                URLConnection conn=url.openConnection();
                if(conn instanceof HttpURLConnection) {
                    // it is HTTP, let's check HTTP Result Code sent
                    HttpURLConnection http=(HttpURLConnection) conn;
                    int code=http.getResponseCode(); // -1 if can't parse
                    // it was successfull access if result code is positive and
                    // lower than the error threshold
                    log("Result code for "+spec+" was "+code);
                    if(0<code && code<errorsBeginAt) return true;
                    return false;
                } 
                // a non-HTTP connection that could be opened counts as ready
                return true;
            }catch(IOException e) {/*ignore*/}
        } catch(MalformedURLException e) {
            throw new IllegalArgumentException(
                    "Badly formed URL: "+spec+"\n"+e
            );
        } 
        // Reached only after an IOException while connecting or reading the status, which is
        // treated as "not ready yet".
        return false;
    }

    public static void main(String args[]) {
        HttpDetector detector=new HttpDetector();

        // The wait between attempts and the default timeout are both in seconds.
        int sleepPeriod=2/*sec*/, timeout=30/*sec*/;
        if(args.length==0) {
            System.err.println("Waits for correct HTTP result code, args:\n"
                    +"- URL to check for correct HTTP result code\n"
                    +"- (optional) timeout in seconds, default value is "+timeout+" s\n"
                    +"\tvalue of zero means no timeout (wait forever)\n\n"
                    +"exit codes are:\n"
                    +"0 on success\n"
                    +"1 on timeout expired\n"
                    +"2 on interrupted while awaiting"
            );
            System.exit(1);
        }
        detector.setUrl(args[0]);
        // The timeout is read only when exactly two arguments are given; with three or more it
        // stays at 30.
        if(args.length==2) timeout=Integer.parseInt(args[1]);

        // A timeout of 0 means no deadline. Otherwise 30 seconds, for example, gives a deadline
        // 30000 ms from now.
        long stopTime=
                timeout==0 ? Long.MAX_VALUE : System.currentTimeMillis()+timeout*1000;
        try {
            while(System.currentTimeMillis()<stopTime) {
                if(detector.isHttpReady())
                    System.exit(0);
                // sleep is static, so the current thread pauses for 2000 ms.
                Thread.currentThread().sleep(sleepPeriod*1000);
            }
            // timeout expired
            System.exit(1);
        } catch(InterruptedException exc) {
            System.err.println("interrupted, exiting!");
            System.exit(2); // interrupted
        }
    }


}
