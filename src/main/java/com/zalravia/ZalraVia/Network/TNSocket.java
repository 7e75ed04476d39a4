/*
 * Keeps one process-wide TLS connection to the socket server and uses it to exchange request and
 * reply messages for TNAction objects. The public send opens the connection if needed, writes the
 * request bytes, reads a reply framed as a 4-byte type, a 4-byte length and that many payload
 * bytes, then finishes or fails the action. When openSocket creates a connection it also runs
 * SocketAppReg and, for logged-in users, NetLogin before it reports success. connectError is
 * shared state: open and send failures set it, and the public send reads it to decide on one retry
 * and to fail the action. Connection setup, writes and reads all hold the TNSocket class lock.
 */
package com.zalravia.ZalraVia.Network;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNErrorCode;
import com.zalravia.ZalraVia.General.TNSettings;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.OAuth2.TNOAuth2;
import com.zalravia.ZalraVia.Service.TNOpenAPIService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class TNSocket {
	private final static String TAG = "TNSocket";
	/**
	 * Thirty seconds in milliseconds, used both as the TCP connect timeout and as the read timeout
	 * on the plain and TLS sockets.
	 */
	private final static int SOCKET_TIMEOUT = 30*1000;

	private static boolean USE_TEST_SERVER = true;
	
	private static TNSocket singleton = null;
	/**
	 * Host and port are fixed at class load from USE_TEST_SERVER; only useTestServer recomputes
	 * them.
	 */
	private static String SOCKET_SERVER = USE_TEST_SERVER ? "s2.socket.example" : "s.socket.example";
	private static int SOCKET_PORT =   USE_TEST_SERVER ? 443   : 443;
	
	
	private SSLSocket socket;
	private OutputStream oStream;
	private InputStream iStream;

	private TNErrorCode connectError; //the error was set when connect or send failed.
	
	private TNSocket()
	{	
	}
	
	/**
	 * Creates the instance lazily; the second null check inside the class lock stops two racing
	 * threads from each building one.
	 */
	public static TNSocket getInstance()
	{
		if(singleton == null) {
			synchronized(TNSocket.class)
			{
				if(singleton == null ) {
					singleton = new TNSocket();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * Also switches the OpenAPI and OAuth2 services so they target the same environment. An
	 * already open socket stays connected to the old host until it is closed.
	 */
	public static void useTestServer(boolean useTestServer)
	{
		USE_TEST_SERVER = useTestServer;
		SOCKET_SERVER = USE_TEST_SERVER ? "s2.socket.example" : "s.socket.example";
		SOCKET_PORT =   USE_TEST_SERVER ? 443   : 443;
		
		TNOpenAPIService.useTestServer(useTestServer);
		TNOAuth2.useTestServer(useTestServer);
		
	}
	
	/**
	 * The field is set to null even when close throws, so the next openSocket always builds a new
	 * connection. The old streams stay referenced until a new open replaces them.
	 */
	public void closeSocket()
	{
		if(socket != null) {
			try{
				socket.close();
			}catch(IOException e)
			{
				e.printStackTrace();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		socket = null;
		Log.d(TAG, "closeSocket closed!");
	}
	
	/**
	 * Returns true at once when a socket already exists. Trial users are refused with
	 * Login_IsTrialUser. A positive loginStatus needs a non-empty username and a 32-character
	 * password, and a negative loginStatus is refused, both with Net_Unreachable.
	 */
	public boolean openSocket(TNAction aAction) 
	{
		if(socket != null)
		{
			try{
				Log.i(TAG, "openSocket:: keepAlive:"+socket.getKeepAlive() + " Colsed:" + socket.isClosed()
				 +" Connected:" + socket.isConnected()
				 +" Input:"+socket.isInputShutdown() + " Output:" + socket.isOutputShutdown());
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		TNSettings ns = TNSettings.getInstance();
		boolean ret = false;
		Log.i(TAG, "loginStatus = "+ns.loginStatus+" userType"+ns.userType+" username: " + ns.username);
		if (ns.isTrialUser())
		{
			connectError = TNErrorCode.Login_IsTrialUser;	
		}
		else if (ns.loginStatus > 0 && (ns.username.length() <= 0 || ns.password.length() != 32))
		{
			connectError = TNErrorCode.Net_Unreachable;
		}
		else if (ns.loginStatus < 0)
		{
			connectError = TNErrorCode.Net_Unreachable;
		}
		else {
			ret = true;
			if(socket == null)
			{
				synchronized (TNSocket.class)
				{
					//make sure our real socket connected.
					if (socket != null)
						return true;
					
					try
					{
						Log.d(TAG, "openSocket1");
						SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
						// Connects a plain socket first so the connect timeout applies, then
						// layers TLS over it with autoClose true, so closing the SSL socket also
						// closes the plain one.
						Socket plain = new Socket();
						InetSocketAddress sockaddr = new InetSocketAddress(SOCKET_SERVER,SOCKET_PORT);
						Log.d(TAG, sockaddr.toString());
						try {
							plain.setKeepAlive(true);
							plain.connect(sockaddr,SOCKET_TIMEOUT);
							plain.setSoTimeout(SOCKET_TIMEOUT);
						} catch (IOException e) {
							plain.close();
							throw e;
						}
						socket = (SSLSocket)sf.createSocket(plain, SOCKET_SERVER, SOCKET_PORT, true);
						socket.setKeepAlive(true);
						
						Log.d(TAG, "openSocket2");
						socket.setSoTimeout(SOCKET_TIMEOUT);
						socket.startHandshake();
						// A socket from SSLSocketFactory does not check the host name itself, so
						// the session is checked against SOCKET_SERVER after the handshake.
						if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(SOCKET_SERVER, socket.getSession())) {
							throw new SSLPeerUnverifiedException("Host name does not match certificate: " + SOCKET_SERVER);
						}
						oStream = socket.getOutputStream();
						iStream = socket.getInputStream();
					}
					catch (Exception ex)
					{
						Log.d(TAG, "openSocket3");
						ex.printStackTrace();
						closeSocket();
						connectError = TNErrorCode.Net_Unreachable;
						TNAction.runAction(TNActionType.ReportError, "username: "+TNSettings.getInstance().username+" "+getStackTrace(ex));
						return false;
						
					}
					
					Log.d(TAG, "openSocket success!");
					
					// This runs while the class lock is held. The nested send calls openSocket,
					// which sees the new socket and returns true, and Java monitors are reentrant.
					// If the action does not finish, its first output becomes the error code, or
					// Net_Unreachable when there are no outputs.
					TNAction a = TNAction.runAction(TNActionType.SocketAppReg);
					if(a.result != TNAction.TNActionResult.Finished) {
						if(a.outputs.size()>0)
							connectError = (TNErrorCode) a.outputs.get(0);
						else 
							connectError =  TNErrorCode.Net_Unreachable;
						closeSocket();
						return false;
					}
					
					//now we should netLogin.
					if(ns.loginStatus == 0)
						return true;
					
					// Zero and negative statuses have already returned, so userType ends up 2 for
					// loginStatus 1 and 3 for any larger status.
					int userType = 1;
					if(ns.loginStatus > 0)
						if (ns.loginStatus == 1)
							userType= 2;
						else
							userType= 3;
					a = TNAction.runAction(TNActionType.NetLogin,
							ns.username, ns.password,
							userType,0,"");
					if(a.result != TNAction.TNActionResult.Finished) {
						connectError = (TNErrorCode) a.outputs.get(0);
						closeSocket();
						ret = false;
					}
				}
			}
		}
		return ret;
	}
	
	
	public void send(TNAction aAction, byte[] dataBuffer)
	{
		if(openSocket(aAction)==true){
			JSONObject respond = null;
			synchronized (TNSocket.class) {
				respond = send(dataBuffer, aAction);
				// Only Net_RetryConnect leads to one reconnect and resend; other errors fail the
				// action with the stored code.
				if(respond == null)//可能是因为连接断开
				{
					closeSocket();
					if (connectError == TNErrorCode.Net_RetryConnect) {
						if(openSocket(aAction)==true)
						{
							respond = send(dataBuffer, aAction);
						}
					}
				}
		    }  
			
			if(respond != null) 
			{							
				// A negative RESULT is reported with the first input, but the action is still
				// finished with that reply.
				int ret = Integer.valueOf(TNUtils.getFromJSON(respond, "RESULT").toString());
				if(ret < 0){
					TNAction.runAction(TNActionType.ReportError, "username:"+TNSettings.getInstance().username+" input:"+aAction.inputs.get(0).toString()+" output:"+respond.toString());
				}
				aAction.finished(respond);
				return;
			}
		}
		aAction.failed(connectError);
	}
	

	private JSONObject send(byte[] dataBuffer, TNAction aAction)
	{
		JSONObject respond = null; //return null
		int type = 0;
		int len = 0;

		try {
		    // If the write fails, the connection is rebuilt once and the same bytes are written
		    // again. A second write failure gives Net_UnknownError.
		    oStream.write(dataBuffer);
		    oStream.flush();
		}catch(IOException e){
			e.printStackTrace();
			closeSocket();
			if(openSocket(aAction)==true)
			{
				try {
				    oStream.write(dataBuffer);
				    oStream.flush();
				}catch(IOException e1){
					e1.printStackTrace();
					connectError = TNErrorCode.Net_UnknownError;
					return respond;
				}
			}else {
				return respond;
			}
		}catch(Exception e){
			e.printStackTrace();
			connectError = TNErrorCode.Net_UnknownError;
			return respond;
		}
				
		try {
			// The header is read with the blocking read below, so a silent server surfaces as
			// SocketTimeoutException after SOCKET_TIMEOUT.
			type = TNUtils.byteArrayToInt(read(4));
			len = TNUtils.byteArrayToInt(read(4));
			byte[] res = read(len);
			
			// Any type other than 1 or 2 leaves respond null without changing connectError.
			switch(type)
			{
			case 1:
				//Then it's json cmd.
				try{
					respond = new JSONObject(new String(res, "UTF-8"));
					Log.i(TAG, String.format("<<<rcv:%d, %d, %s", type,len, respond.toString()));
				}catch(Exception e)
				{
					e.printStackTrace();
					connectError = TNErrorCode.Net_UnknownError;
					return null;
				}
								
				break;
			case 2:
				//Then it's rawdata
				//just make a fake respond
				//should return raw data to caller.
				try {
					// The raw payload is wrapped in a reply with RESULT 0 so callers treat it like
					// a JSON reply.
					respond = TNUtils.makeJSON("DATA", res, "DATALEN", len, "RESULT", 0);
					Log.i(TAG, String.format("<<<rcv:%d, %d (raw data)", type, len));
				}catch(Exception e)
				{
					e.printStackTrace();
					connectError = TNErrorCode.Net_UnknownError;
					return null;
				}
				break;
			}
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "SocketTimeoutException");	
            connectError = TNErrorCode.Net_Timeout;
            return respond ;
		}catch (Exception ex)
		{
			Log.d(TAG, "type:"+type+" len:"+len);
			try{
				if(socket != null)
				{
					Log.i(TAG, "openSocket:: keepAlive:"+socket.getKeepAlive() + " Colsed:" + socket.isClosed()
					 +" Connected:" + socket.isConnected()
					 +" Input:"+socket.isInputShutdown() + " Output:" + socket.isOutputShutdown());
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}	
			
			// Example: if the server closed an idle connection, the first read hits EOF while type
			// is still 0. That gives Net_RetryConnect, so the public send reconnects and sends
			// again.
			if((type==-1 && len==-1) || (ex instanceof EOFException && type == 0)) 
			{
				connectError = TNErrorCode.Net_RetryConnect;
				return null; 
			}else
			{
				connectError = TNErrorCode.Net_UnknownError;
				return null;
			}
		}
		
		
		return respond;
	}
	
	/**
	 * Reads one byte at a time until exactly len bytes arrive, and throws EOFException if the
	 * stream ends early. A negative len fails at array creation and ends as Net_UnknownError in
	 * the caller.
	 */
	private byte[] read(int len) throws IOException {  
		int hasRead = 0; 
		byte[] buff = new byte[len];
		while (hasRead < len) {  
		    int data = iStream.read();
		    if (data == -1)
		    	throw new EOFException();
		    buff[hasRead] = (byte) data;
		    hasRead++;
		}
	
		return buff;
	}
	
	/**
	 * Renders the full stack trace as text for the ReportError action.
	 */
	private String getStackTrace(final Throwable throwable) {
	     final Writer writer = new StringWriter();
	     final PrintWriter printWriter = new PrintWriter(writer);
	     throwable.printStackTrace(printWriter);
	     return writer.toString();
	 }
}
