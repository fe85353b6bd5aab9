package com.garnetor.wasp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Helper class for various security aspects of the tools
 */
public class ToolsSetup {
	
	/** static section run only once at the beginning of an execution
	 * of tools */
	static {
		// do we hide the password?
		String val = System.getProperty("wasp.dontMaskPassword");
		// Setting wasp.dontMaskPassword to any value, even an empty one, turns masking off for the
		// whole run.
		if (val != null)
			MASK_PASSWORD = false;
		else
			MASK_PASSWORD = true;
	}
	
	/** tries to authenticate using user name and password without an explicit provider */
	public static boolean setSecurity(String user, String pass) {
		// A null provider leaves the choice of provider to acquireClientCredentials. A
		// NoSuchProviderException is printed and reported as false.
		String provider = null;
		try{
			return setSecurity(user, pass, provider);
		} catch(NoSuchProviderException nspe) {
			nspe.printStackTrace();
			return false;
		}	
	}
	
	/** use of multiple provider*/	
	public static String setSecurity(String user, String pass, String[] providers)
		throws NoSuchProviderException, SecurityException{
			
		// Gets the WebServiceLookup instance first, ahead of any credentials being acquired; the
		// result itself is not used.
		Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");				

		String retVal = null;
		// Every provider is authenticated in array order. The last non-SSL provider is the one
		// returned, or null if all are SSL or the array is empty. The first failure throws, and
		// credentials already set by earlier iterations stay in place.
		for(int i=0; i<providers.length; i++){	
			// the SSL provider is authenticated too, but never returned as the client provider
			if(!providers[i].equals("SSL")) 
				retVal = providers[i];
			Credentials creds = WaspSecurity.acquireClientCredentials(user, pass, providers[i]); 
			if (creds == null) 
				throw new SecurityException("Unable to authenticate");
			// Each call sets a one-element array, so only the last provider's credentials remain
			// set.
			setSecurity(new Credentials[] {creds});			
		}
								
		return retVal;										
	
	}
	
	
	/** tries to authenticate using user name and password with the given provider */
	public static boolean setSecurity(String user, String pass, String provider)
		throws NoSuchProviderException {
	
		// A null result means authentication failed; nothing is set in that case.
		Credentials creds = WaspSecurity.acquireClientCredentials(user,pass,provider);
				
		if (creds == null) return false;
		
		setSecurity(new Credentials[] {creds});
		
		return true;
	}
	
	/** access the secure WebService on given URI using
	 *  WebServiceLookup.lookup(). The client is secured by a supplied
	 *  user name, password and provider. Returns null when the
	 *  credentials cannot be acquired.
	 */
	public static Object getSecureStub(String user, String pass, String provider, 
									   String serviceURL, Class serviceIface) 
			throws WebServiceLookupException, NoSuchProviderException{

		// access the WebServiceLookup
		WebServiceLookup lookup = (WebServiceLookup)Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");			
		
		// acquire the credentials
		Credentials creds = WaspSecurity.acquireClientCredentials(user,pass,provider);
		
		// if the credentials are not acquired, do nothing
		if (creds == null) return null;
		
		// so far so good, lookup the service
		Object service = lookup.lookup(serviceURL, serviceIface);
		
		// With a null user the stub is returned without any credentials or provider being attached
		// to it.
		if (user != null){		
			// set the credentials and the initiating provider of the ServiceClient
			IRegistry registry = (IRegistry)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
			ServiceClient sc = registry.getServiceClient(service);
			WaspSecurity.setCredentials(sc,new Credentials[] {creds});			
			WaspSecurity.setInitiatingProvider(sc, provider);
		}
				
		return service;
	}

	/** set the security for given array of credentials */
	public static void setSecurity(Credentials[] creds){
		// A null ServiceClient applies these credentials client-wide rather than to a single
		// service.
		WaspSecurity.setCredentials((ServiceClient)null,creds);		
	}
	
	/** reset client security credentials */
	public static void resetSecurity(){
		WaspSecurity.resetCredentials();		
	}

	/** 
	 *  Prints lines with username enter a line with a password.
	 *  Authenticates using specified providers.
	 * @param providers Providers used for the authentication
	 * @param username Default username value. If null, prompt
	 *                 for username.
	 * @param password Default password value. If null, prompt
	 *                 for password.
	 * @return User name used to access the WebService
	 * @exception SecurityException Thrown when user cannot be aithenticated
	 *                              or when user data cannot be read from the
	 *                              input
	 */
	public static String setCredentials(String[] providers, String username, String password)
		throws SecurityException
	{
		String user = username;
		String pass = password;
		// The header appears whenever either value is missing. Empty strings are also re-prompted
		// below, until a non-empty value is read.
		if (username==null || password==null) // when both username and password has a value, no prompt
			System.out.println("Authentication required:");
		while (user==null || user.equals(""))
			user = readInput("  username:", "");
		while (pass==null || pass.equals("")){
			pass = readInputAndHide("  password:", "");
		}
		
		try
		{
			return ToolsSetup.setSecurity(user, pass, providers);
		}
		catch(NoSuchProviderException nspe)
		{
			throw new SecurityException("Unable to authenticate user."+
										"No such provider:"+nspe.getMessage());
		}
	}

	/** Prints supplied message and reads a line from the input.
	 *  Returns the given default value in case of empty input */
	private static String readInput(String prompt, String defValue)
		throws SecurityException
	{
		// One shared reader on System.in is used for all calls. End of input throws, as the callers
		// prompt again on an empty value.
		BufferedReader br = STDIN_READER;
		
		try
		{
			System.out.print(prompt);
			System.out.flush();
            String out = br.readLine();
			if (out == null)
				throw new SecurityException("Cannot read user input: end of stream");
			if (out.length() == 0)
				out = defValue;
			
            return out;
		}
		catch(IOException e)
		{
			throw new SecurityException("Cannot read user input:"+e.getMessage()); 
		}
	}
	
	private static String readInputAndHide(String prompt, String defValue)
		throws SecurityException
	{
		if (MASK_PASSWORD){
			StringBuffer password = new StringBuffer();
			// The masking thread keeps reprinting the prompt over whatever is typed until the
			// first character arrives.
			MT maskingThread = new MT(prompt);
			Thread thread = new Thread(maskingThread);
			thread.start();			
			try{
				while(true){
					char c;
					int r = STDIN_READER.read();
					maskingThread.stopMasking();
					if (r == -1) {
						if (password.length() == 0)
							throw new SecurityException("Cannot read user input: end of stream");
						break;
					}
					c=(char)r;
					// A CR that is not followed by LF is dropped together with the character after
					// it, and both are left out of the password.
					if(c =='\r'){
						 c=(char)STDIN_READER.read();
						 if(c =='\n'){
							break;
						}		 
					} else if(c =='\n'){
						break;
                    } else {
						password.append(c);
                    }
				}									
			}
			catch(IOException e)
			{
				throw new SecurityException("Cannot read user input:"+e.getMessage()); 
			}								
						
			// The masked path ignores defValue, so empty input returns an empty string and the
			// caller prompts again.
			return password.toString();
				
		}else{
			return readInput(prompt, defValue);
		}
	}
	
		
	/**
	 * Redraws the prompt every sleepPeriod milliseconds so that echoed keystrokes are overwritten.
	 */
	public static class MT implements Runnable{
		private boolean stop=false;
		private String printedPrompt;
		private static int sleepPeriod = 10;
			
		public MT(String prompt){		
			// The prompt appears twice: spaces overwrite the echoed characters, then CR returns to
			// the start and the prompt is reprinted. The +5 leaves room for the two CRs and part
			// of the padding.
			StringBuffer sb = new StringBuffer(2*prompt.length()+5);
			sb.append("\r");
			sb.append(prompt);
			sb.append("            \r");
			sb.append(prompt);
			printedPrompt=sb.toString();		
		}
		public void run(){
			while(!stop){
				try{
					Thread.sleep(sleepPeriod);
				}catch(InterruptedException iex){
					iex.printStackTrace();
				}
				// Checked again after the sleep so the prompt is not redrawn once input has begun.
				if(!stop){
					System.out.print(printedPrompt);	
				}
				System.out.flush();
            }
        }
	
		/**
		 * stop is not volatile, so the masking thread may see the change late.
		 */
		public void stopMasking(){
			this.stop=true;
		}
	}
	
	private static boolean MASK_PASSWORD;

	private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));
}
