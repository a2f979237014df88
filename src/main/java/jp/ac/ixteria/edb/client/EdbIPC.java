/*
 * Lets processes on the same machine send lines of arguments to each other over loopback TCP. A
 * server binds a free port, stores that port in user Preferences under a node named by the caller,
 * and hands each request to an IPCListener. sendMessage looks the port up by the same name, writes
 * the lines followed by an empty line, and reads back a "STATUS: n" reply. A stored port of 0
 * means that no server is running.
 */
package jp.ac.ixteria.edb.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
	プロセス間通信クラス
*/
public class EdbIPC
{
	static Preferences ipcPrefs = Preferences.userNodeForPackage(EdbIPC.class);
	static final String STATUS_PREFIX = "STATUS: ";

	static int getClientPort(String nn)
	{
		Preferences prefs = ipcPrefs.node(nn);
		return prefs.getInt("PORT",0);
	}
	static void putClientPort(String nn, int p)
	{
		Preferences prefs = ipcPrefs.node(nn);
		prefs.putInt("PORT",p);
		try{
			prefs.flush();
		}catch(Exception ex){
			System.err.println(ex);
		}
	}

	/**
	 * 外部プロセスにメッセージを送る
	 */
	public static int sendMessage(String nn, String[] args)
	{
		// A port of 0 means no server has been recorded under this name, so -1 is returned at
		// once.
		int port = getClientPort(nn);
		if(port==0)
			return -1;
		int status = -1;
		try{
			Socket socket = new Socket(InetAddress.getByName(null),port);
			PrintStream sout = new PrintStream(socket.getOutputStream(),false,"UTF-8");
			BufferedReader sin = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
			for(int i=0;i<args.length;++i){
				// Empty lines are skipped because a single empty line marks the end of the
				// request.
				if(args[i]==null || args[i].equals(""))
					continue;
				sout.println(args[i]);
			}
			sout.println("");
			// Half-closing the socket also signals end of input, in case the server is reading
			// until EOF.
			socket.shutdownOutput();
			// Uses the first STATUS line only; if that line is not numeric, the status stays -1.
			for(String s;null != (s=sin.readLine());){
				if(!s.startsWith(STATUS_PREFIX))
					continue;
				try{
					status = Integer.parseInt(s.substring(STATUS_PREFIX.length()));
				}catch(NumberFormatException ex){
				}
				break;
			}
			socket.close();
		}catch(IOException ex){
			System.err.println(ex);
			status = -1;
		}
		return status;
	}

	/**
		外部プロセス受付終端
	*/
	public static class IPCServer extends ServerSocket implements Runnable
	{
		String className;
		IPCListener listener;

		IPCServer(String cn, IPCListener lis)
		throws IOException
		{
			// Port 0 asks the system for any free port, with a backlog of 50, bound to the
			// loopback address.
			super(0,50,InetAddress.getByName(null));
			className = cn;
			listener = lis;
			// The shutdown hook closes the socket and clears the stored port when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(
				new Runnable(){
					public void run(){
						IPCServer.this.shutdown();
					}
				}
			));
		}
		public void run(){
			putClientPort(className,getLocalPort());
			System.err.println("localhost."+getLocalPort()+" is bound.");
			for(;;){
				Socket socket = null;
				try{
					// accept throws once shutdown has closed the socket; the port is then cleared
					// and the thread ends.
					socket = accept();
				}catch(Exception ex){
					putClientPort(className,0);
					return;
				}
				if(socket==null)	continue;
				try{
					BufferedReader sin = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
					PrintStream sout = new PrintStream(socket.getOutputStream(),false,"UTF-8");
					ArrayList args = new ArrayList();
					for(String s;null != (s=sin.readLine());){
						if(s.equals(""))
							break;
						args.add(s);
					}
					int size = args.size();
					int status = 0;
					// An empty request is answered with status 0 and is not passed to the
					// listener.
					if(size > 0){
						String[] sargs = new String[size];
						for(int i=0;i<size;++i)
							sargs[i]=(String)args.get(i);
						status = listener.ipcListenerPerformed(sargs);
					}
					sout.println(STATUS_PREFIX + status);
					socket.close();
				}catch(Exception ex){
					System.err.println(ex);
				}
			}
		}
		/**
			クローズ
		*/
		void shutdown()
		{
			try{
				super.close();
			}catch(IOException ex){
				System.err.println(ex);
			}
			putClientPort(className,0);
		}
	}

	/**
		IPCリスナー
	*/
	public static interface IPCListener
	{
		public int ipcListenerPerformed(String[] args);
	}

	/**
		外部プロセス受付開始
	*/
	public static IPCServer createIPCServer(String cn, IPCListener lis)
	{
		// Returns null when binding fails; otherwise the server is returned with its accept loop
		// already running on a new thread.
		IPCServer server = null;
		try{
			server = new IPCServer(cn,lis);
		}catch(IOException ex){
			System.err.println(ex);
		}
		if(server != null){
			new Thread(server).start();
		}
		return server;
	}
}
