/*
 * Finds devices on the local network over UDP and exchanges data with them. searchPrinter and
 * searchPrinters send a search packet to the search port: the network ID bytes, a 0x20 byte, then
 * three zero bytes. They turn each reply that holds "MODEL:" into a Printer, and ping runs
 * searchPrinter on its own thread against one address. getStatus and getFWInfo send one UDP
 * request and wait for the reply from that same address; getFWInfo also writes the parsed values
 * into MainActivity's static state. sendCommand, sendJob and sendFWJob push bytes over TCP, the
 * last in 128-byte pieces on a background thread.
 */
package com.drataro.MobileSDC;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class Network extends Activity {

	/**
	 * UDP port for the search packets sent by searchPrinter, searchPrinters and getFWInfo.
	 */
	private static final int SEARCHPORT = 53550;
	private static final int COMMANDPORT = 9102;
	/**
	 * Port used both by getStatus over UDP and by sendCommand over TCP.
	 */
	private static final int EXCHANGEPORT = 49999;
	/**
	 * TCP port for sendJob and sendFWJob.
	 */
	private static final int DATAPORT = 9100;
	/**
	 * Timeout in milliseconds for each receive in the single-reply calls and for reads in
	 * sendData; the search loops use 5000 instead.
	 */
	private static final int TIMEOUTMS = 2000;
	
	InetAddress inetAddress = null;
	
	/**
	 * Reports asynchronously whether the device at address answers the search for netID. A null
	 * callback makes it return silently, and a null address or netID reports false at once on the
	 * calling thread; every other result comes from a new thread. The callback gets true with the
	 * Printer for each reply whose IP text equals the resolved host address. It gets false with
	 * null once the search has timed out with no match, or when the address cannot be resolved.
	 */
	public static void ping(final String address,final String netID,final PingCallback pingCallback) {
		    if(pingCallback == null)
		    {
		    	return;
		    }
		    if(netID == null || address == null){
		    	pingCallback.isAlive(false, null);
		    	return;
		    }
		    Thread thread = new Thread(new Runnable() {

				/**
				 * Each ping thread has its own flag, so two pings running at once keep their own
				 * result.
				 */
				Boolean isAlive = false;

				@Override
				public void run() {
					InetAddress inetAddress = null;
				    try
				    {
				        // Accepts either a literal IP or a host name; a lookup failure reports
				        // false and ends the thread.
				        inetAddress = InetAddress.getByName(address);
				    }
				    catch(UnknownHostException e)
				    {
				    	Log.d("ping","getByAddress failed:address=" + address);
				    	pingCallback.isAlive(false, null);
				    	e.printStackTrace();
				    	return;
				    }
				    if(inetAddress == null){
				    	Log.d("ping","inetAddress null");
			    		pingCallback.isAlive(false, null);
				    }
				    else
				    {
					    // Reset before the search so that the check after it reflects only this
					    // search's replies.
					    isAlive = false;
					    Log.d("ping","begin search:isAlive="+isAlive);
					    // getHostAddress gives the bare literal, the same form searchPrinter
					    // leaves in printer.IP after stripping the host-name prefix and scope, so
					    // equals can compare the two.
					    final String ip = inetAddress.getHostAddress();
					    // searchPrinter blocks until a 5000 ms receive passes with no packet and
					    // calls back on this thread for each reply, so the check below runs only
					    // after all replies are in.
					    searchPrinter(inetAddress, netID, new SearchPrinterCallback() {
							
							@Override
							public void onFindPrinter(Printer printer) {
						    	Log.d("ping","on search begin:isAlive="+isAlive);
						    	if(printer.IP.equals(ip))
						    	{
						    		isAlive = true;
						    		pingCallback.isAlive(true, printer);
						    	}
						    	Log.d("ping","on search end:isAlive="+isAlive);
							}
						});
					    Log.d("ping","end search:isAlive="+isAlive);
					    // Because this comes after the search wait, a silent address takes at
					    // least about five seconds to report false.
					    if(!isAlive){
				    		pingCallback.isAlive(false, null);
				    	}
				    }
				}
			});
		    thread.start();
	}
	
	
	/**
	 * Sends one search packet for netID to boardAddress, which may be a broadcast or a single
	 * host. It calls searchPrinterCallback on the caller's thread for each reply that contains
	 * "MODEL:". The loop ends only when a receive times out and the exception is caught, so each
	 * call blocks for at least five seconds; any earlier error ends the search the same way. The
	 * socket is closed after the loop ends.
	 */
	public static void searchPrinter(InetAddress boardAddress,String netID,SearchPrinterCallback searchPrinterCallback)
	{
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            
            // getBytes uses the platform default charset; a null netID throws here and is only
            // logged.
            byte[] startbyte =  netID.getBytes();
            byte[] flag = new byte[1];
            flag[0] = 0x20;
            
            // The array holds four bytes beyond the ID and only one is copied, so three zero bytes
            // follow the 0x20. Example: a 6-byte ID gives a 10-byte packet with 0x20 at offset 6.
            byte[] data = new byte[startbyte.length+4];
            System.arraycopy(startbyte, 0, data, 0, startbyte.length);
            System.arraycopy(flag, 0, data, startbyte.length, flag.length);
            DatagramPacket dataPacket = new DatagramPacket(data,data.length , boardAddress, SEARCHPORT);
            socket.send(dataPacket);
            Thread.sleep(50);
            // The timeout applies to each receive call separately, so the loop waits 5000 ms after
            // the latest reply, not 5000 ms in total.
            socket.setSoTimeout(5000);
            DatagramPacket dp;     
            byte[]      sData;
            sData = new byte[1024];
            // collect replies until the receive times out
            while(true)
            {
            	// Zeroing the buffer lets byte2char stop at the end of this reply instead of
            	// reading leftovers of a longer earlier one.
            	for(int j = 0;j < sData.length;j++)
            	{
            		sData[j] = 0;
            	}
            	dp = new DatagramPacket(sData, sData.length);
         		socket.receive(dp);
         		// Empty datagrams and datagrams from loopback sources are skipped without a
         		// callback.
         		if(dp.getLength() == 0 || dp.getAddress().isLoopbackAddress()){
         			continue;
         		}
         		Printer printer = new Printer();
         		char[] szData = byte2char(sData);
         		String strData = String.valueOf(szData);
         		int index = strData.indexOf("MODEL:");
         		if(index >= 0){
	         		// The model is the text from after the six-character "MODEL:" to the end of
	         		// the reply text.
	         		String model = strData.substring(index+6);
	         		printer.MODEL = model;
	         		printer.IP = dp.getAddress().toString();
	        		printer.IP =printer.IP.split("/")[1].split("%")[0]; 
	        		searchPrinterCallback.onFindPrinter(printer);
         		}
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
			socket.close();
		}
	}
	
	
	
	/**
	 * Broadcasts the search for netID from every non-loopback, non-link-local IPv4 address of
	 * every interface and returns all parsed replies, possibly as an empty Vector. Each address
	 * gets its own socket and its own receive loop, which ends only through the 5000 ms timeout.
	 * The call therefore blocks at least about five seconds per qualifying address and belongs off
	 * the UI thread.
	 */
	public static Vector<Printer> searchPrinters(String netID){
		Vector<Printer> arrPrinter = new Vector<Printer>();
		InetAddress localIP = null;
		DatagramSocket socket = null;
        try 
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) 
            {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) 
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) && !inetAddress.isLinkLocalAddress()) 
                    {
                          // Each qualifying address is mapped to its interface's broadcast
                          // address, so the packet reaches every host on that subnet.
                          InetAddress boardAddress = getBroadcast(inetAddress);
                          
                          // An exception for one address, including the timeout that ends its
                          // receive loop, is caught here, so the outer loop goes on to the next
                          // address.
                          try {
                              // A new socket is opened for each interface; the one before is
                              // closed first, and the last one after the loop.
                              if( socket!=null ){
                                  socket.close();
                              }
                              socket = new DatagramSocket();
                              
                              byte[] startbyte =  netID.getBytes();
                              byte[] flag = new byte[1];
                              flag[0] = 0x20;
                              
                              byte[] data = new byte[startbyte.length+4];
                              System.arraycopy(startbyte, 0, data, 0, startbyte.length);
                              System.arraycopy(flag, 0, data, startbyte.length, flag.length);
                              DatagramPacket dataPacket = new DatagramPacket(data,data.length , boardAddress, SEARCHPORT);
                              socket.send(dataPacket);
                              
                              socket.setSoTimeout(5000);
                              DatagramPacket dp;     
                              byte[]      sData;
                              sData = new byte[1024];
                              while(true)
                              {
                            	  for(int j = 0;j < sData.length;j++)
                            	  {
                            		  sData[j] = 0;
                            	  }
                            	  dp = new DatagramPacket(sData, sData.length);
                           		  socket.receive(dp);
           		         		if(dp.getAddress().equals(localIP) || dp.getLength() == 0 || dp.getAddress().isLoopbackAddress()){
           		         			continue;
           		         		}
           		         		Printer printer = new Printer();
           		         		char[] szData = byte2char(sData);
           		         		String strData = String.valueOf(szData);
           		         		int index = strData.indexOf("MODEL:");
           		         		if(index >= 0){
           			         		String model = strData.substring(index+6);
           			         		printer.MODEL = model;
           			         		printer.IP = dp.getAddress().toString();
           			         		printer.IP =printer.IP.split("/")[1].split("%")[0];
           			         		// Replies are added in arrival order with no merging, so a
           			         		// device that answers on two interfaces, or answers twice,
           			         		// appears more than once.
           			         		arrPrinter.add(printer);
           		         		}
                              }
                          } catch (SocketException e1) {
                              e1.printStackTrace();
                          } catch (Exception e2) {
                              e2.printStackTrace();
                          }
                    }
                }
            }
        } 
        catch (SocketException ex) 
        {
             ex.printStackTrace();
        }
        if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
			socket.close();
		}
	    return arrPrinter;
	}
	
	/**
	 * Splits an int into four bytes, least significant first: 0x12345678 gives {0x78, 0x56, 0x34,
	 * 0x12}.
	 */
	private static byte[] int2byte(int res) {
	      byte[] targets = new byte[4];

	      targets[0] = (byte) (res & 0xff);// 最低位
	      targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
	      targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
	      targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
	      return targets;
	 }
	
	 /**
	  * Returns the first non-loopback, non-link-local IPv4 address found while walking the
	  * interfaces in enumeration order. Returns null if there is none or the enumeration throws
	  * SocketException.
	  */
	 private static InetAddress getLocalIPAddress()
	 {
		 
	     InetAddress myAddress = null;   
	     try 
	     {
	            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	            while (en.hasMoreElements()) 
	            {
	                NetworkInterface intf = en.nextElement();
	                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	                while (enumIpAddr.hasMoreElements()) 
	                {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) && !inetAddress.isLinkLocalAddress()) 
	                    {
	                        myAddress = inetAddress;
	                        // This break leaves only the address loop; the check below ends the
	                        // interface loop too.
	                        break;
	                    }
	                }
	                if(myAddress != null){
	                	break;
	                }
	            }
	        } 
	        catch (SocketException ex) 
	        {
	             ex.printStackTrace();
	        }
	        return myAddress;
	    }
	 
	 
	 /**
	  * Finds the interface that owns inetAddr and returns the first broadcast address among its
	  * interface addresses; IPv6 entries have none and are passed over. Returns null when no entry
	  * has one or the lookup throws SocketException.
	  */
	 private static InetAddress getBroadcast(InetAddress inetAddr) 
	 {
		 InetAddress iAddr = null;
		 try {
			NetworkInterface temp = NetworkInterface.getByInetAddress(inetAddr);
		    List<InterfaceAddress> addresses = temp.getInterfaceAddresses();
		    
		    for (InterfaceAddress inetAddress : addresses)
		    {
		    	iAddr = inetAddress.getBroadcast();
		    	if(iAddr != null)
		    	{
		    		break;
		    	}
		    }
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return iAddr;
	 }
	  
	 /**
	  * Turns bytes into chars one to one, stopping at the first zero byte, with no charset
	  * decoding, so only ASCII text comes out as sent. Example: {'O','K',0,'x'} gives the two-char
	  * array "OK"; a buffer with no zero byte converts in full.
	  */
	 private static char[] byte2char(byte[] src){
		 char[] exchange = new char[src.length];
		 int i=0;
		 for(i=0;i<src.length;i++)
		 {
			 if(src[i] == 0)
			 {
				 break;
			 }
			 exchange[i] = (char) src[i];
		 }
		 char[] targets = new char[i];
		 System.arraycopy(exchange, 0, targets, 0, i);
		 return targets;
	 }
	 
	 /**
	  * Sends sendData as one UDP datagram to IP:port without waiting for an answer. Returns false
	  * for an empty IP or when socket creation, lookup or send throws; true means only that the
	  * datagram was handed to the socket.
	  */
	 public static Boolean sendData2(String IP,int port,byte[] sendData){
			Boolean bRet = true;
			
			
			DatagramSocket socket = null;
			if(IP.isEmpty()){
				return false;
			}
		    try {
		        socket = new DatagramSocket();
		        InetAddress IPAddress = InetAddress.getByName(IP);
		        DatagramPacket sendDP = new DatagramPacket(sendData,sendData.length , IPAddress, port);
		        socket.send(sendDP);
		        socket.setSoTimeout(TIMEOUTMS);
		    } catch (SocketException e1) {
		        e1.printStackTrace();
		        bRet = false;
		    } catch (Exception e2) {
		        e2.printStackTrace();
		        bRet = false;
		    }
		    if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
				socket.close();
		    }
			return bRet;
		}
	 
	
	/**
	 * Sends the request bytes for ID to EXCHANGEPORT and waits for a non-empty reply from that
	 * same address, which lands in receiveData. Each receive may wait TIMEOUTMS, and a datagram
	 * from another host starts a new wait; a timeout ends in the catch and returns false. The
	 * reply length is not passed back, and bytes past the reply keep whatever the array held
	 * before.
	 */
	public static Boolean getStatus(String IP,commandID ID,byte[] receiveData){
		Boolean bRet = true;
		DatagramSocket socket = null;
		if(IP.isEmpty()){
			return false;
		}
	    try {
	        socket = new DatagramSocket();
	        InetAddress IPAddress = InetAddress.getByName(IP);
	        DatagramPacket sendDP = new DatagramPacket(ID.getByte(),ID.getByte().length , IPAddress, EXCHANGEPORT);
	        socket.send(sendDP);
	        Log.d("timeout","start");
	        socket.setSoTimeout(TIMEOUTMS);
	        DatagramPacket reviceDP = new DatagramPacket(receiveData,receiveData.length);
	        while(true)
	        {
	        	socket.receive(reviceDP);
	        	// Matching by address keeps a stray datagram on this port from being taken as the
	        	// reply.
	        	if(reviceDP.getLength() > 0 && reviceDP.getAddress().equals(IPAddress))
	        		break;
	        }
	     } catch (SocketException e1) {
	        e1.printStackTrace();
	        bRet = false;
	    } catch (Exception e2) {
	        e2.printStackTrace();
	        bRet = false;
	    }
	    if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
			socket.close();
	    }
		return bRet;
	}
	
	public int wifiCharge(){
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++ ) {
                if (info[i].getTypeName().equals("WIFI")) {
                    info[i].isConnected();
                }
            }
        }
        return 0;
	}
	
	/**
	 * TCP send of one command to EXCHANGEPORT; the result has the same meaning as in sendData.
	 */
	public static Boolean sendCommand(String IP,byte[] sendData){
		return sendData(IP,EXCHANGEPORT,sendData);
	}
	
	/**
	 * TCP send of job bytes to DATAPORT; blocks until they are written and the socket is closed.
	 */
	public static Boolean sendJob(String IP,byte[] sendData){
		return sendData(IP,DATAPORT,sendData);
	}
	
	/**
	 * Firmware bytes go to DATAPORT on a background thread; the returned value is always true,
	 * however the transfer ends.
	 */
	public static Boolean sendFWJob(String IP,byte[] sendData){
		return sendFWData(IP,DATAPORT,sendData);
	}
	
	/**
	 * Starts a thread that opens a TCP connection to IP:port and writes sendData in 128-byte
	 * pieces, flushing after each, then writes the remainder. It returns true as soon as the
	 * thread starts; connection and write errors are only logged and never reach the caller. The
	 * thread reads the same array later, so changes the caller makes to it meanwhile affect what
	 * is sent.
	 */
	private static Boolean sendFWData(final String IP,final int port,final byte[] sendData){
		Boolean bRet = true;
		
		Thread sendThread = new Thread() 
		{  
				@Override  
				public void run()  
				{  
					Socket socket = null;
					int sendCnt = 128;
					try {
						socket = new Socket(IP,port);
						socket.setSoTimeout(5000);
						OutputStream out=socket.getOutputStream();
						int i = 0;
						// Example: for 300 bytes this loop writes two full pieces and leaves i at
						// 2; since 300 % 128 = 44, the last write sends 44 bytes from offset 256.
						for( i = 0; i < (sendData.length/sendCnt); i++)
						{
							out.write(sendData, i*sendCnt, sendCnt);
							out.flush();
						}
						if(sendData.length%sendCnt > 0)
						{
							out.write(sendData, i*sendCnt, sendData.length%sendCnt);
							out.flush();
						}
						// Closing the socket's output stream also closes the socket, so the check
						// below closes it only when an exception skipped this line.
						out.close();
			        } catch (UnknownHostException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}  
		};  
		sendThread.start(); 
		
		return bRet;
	}
	
	/**
	 * Connects over TCP, writes the whole array in one call and closes the socket. Returns true
	 * only if the connect, the write and the close all succeed. TIMEOUTMS limits reads, which
	 * never happen here, so it does not bound the connect.
	 */
	private static Boolean sendData(String IP,int port,byte[] sendData){
		Boolean bRet = true;
		Socket socket = null;
		try {
			socket = new Socket(IP,port);
			socket.setSoTimeout(TIMEOUTMS);
			OutputStream out=socket.getOutputStream();
			out.write(sendData, 0, sendData.length);
        } catch (UnknownHostException e1) {
			e1.printStackTrace();
			bRet = false;
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		}
		if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * Asks the device at IP for firmware information by sending the ID bytes plus four zero bytes
	 * to SEARCHPORT. It then waits for a reply from that address with "FW:" and "VSTATUS:" fields,
	 * each ended by ";", and a trailing "MODEL:". The parsed values go into
	 * MainActivity.currentPrinter, and the model also sets isDOMMode and the seven image resource
	 * fields. Returns true only for a model in the known list; an unknown model clears the four
	 * currentPrinter fields and returns false, and so does a timeout.
	 */
	public static Boolean getFWInfo(String IP,String ID,byte[] receiveData){
		Boolean bRet = true;
		DatagramSocket socket = null;
		if(IP.isEmpty()){
			return false;
		}
	    try {
	        socket = new DatagramSocket();
	        byte[] startbyte =  ID.getBytes();
	        byte[] flag = new byte[1];
            flag[0] = 0x20;
            
            // Only the ID is copied into data, so the four bytes after it stay zero.
            byte[] data = new byte[startbyte.length+4];
            System.arraycopy(startbyte,0, data, 0, startbyte.length);
	        InetAddress IPAddress = InetAddress.getByName(IP);
	        DatagramPacket sendDP = new DatagramPacket(data,data.length , IPAddress, SEARCHPORT);
	        socket.send(sendDP);
	        socket.setSoTimeout(TIMEOUTMS);
	        DatagramPacket reviceDP = new DatagramPacket(receiveData,receiveData.length);
	        // Cleared so that byte2char stops where the reply's text ends.
	        for(int j = 0;j < receiveData.length;j++)
        	{
        		receiveData[j] = 0;
        	}
	        while(true)
	        {
	        	socket.receive(reviceDP);
	        	if(reviceDP.getLength() > 0 && reviceDP.getAddress().equals(IPAddress)){
	        		char[] szData = byte2char(receiveData);
	        		String strData = String.valueOf(szData);
	        		int index = strData.indexOf("FW:");
	    			// Example: "FW:A1;VSTATUS:B2;MODEL:M" gives index 0 and value
	    			// "A1;VSTATUS:B2;MODEL:M", which is then cut at the first ";" to "A1". The
	    			// same steps give "B2" for VSTATUS and "M" for the model.
	    			String value = strData.substring(index+3);
	    			if(index >= 0){
	    				index = value.indexOf(";");
	    				// If no ";" follows the field, indexOf returns -1 and substring throws,
	    				// which ends the call through the catch with false.
	    				value = value.substring(0,index);
	    				MainActivity.currentPrinter.VERSION = value;
	    				index = strData.indexOf("VSTATUS:");
	    				value = strData.substring(index+8);
	    				if(index >= 0){
	    					index = value.indexOf(";");
		    				value = value.substring(0,index);
		    				MainActivity.currentPrinter.VSTATUS = value;
		    				index = strData.indexOf("MODEL:");
		    				if(index >= 0){
			    				value = strData.substring(index+6);
			    				
			    				// Two models switch MainActivity.isDOMMode on; every other reply
			    				// that gets this far switches it off, an unknown model included.
			    				if(value.compareToIgnoreCase("SP 2200L") == 0 || value.compareToIgnoreCase("SP 2200SFL") == 0){
		    						MainActivity.isDOMMode = true;
			    				}else{	
			    					MainActivity.isDOMMode = false;
			    				}
			    				// The model picks one of three image sets for the seven
			    				// MainActivity image fields; a model outside all three leaves
			    				// those fields as they were.
			    				if(value.compareToIgnoreCase("SP 320DN") == 0 ||
			    				   value.compareToIgnoreCase("SP 325DNW") == 0 ||
			    				   value.compareToIgnoreCase("SP 2200L") == 0 || 
			    				   value.compareToIgnoreCase("SP 377DNwX") == 0){
			    					MainActivity.baseImage = R.drawable.p2_base;
			    		        	MainActivity.cautionImage = R.drawable.p2_caution;
			    		        	MainActivity.point1Image = R.drawable.p2_point_1;
			    		        	MainActivity.point2Image = R.drawable.p2_point_2;
			    		        	MainActivity.point3Image = R.drawable.p2_point_3;
			    		        	MainActivity.point4Image = R.drawable.p2_point_4;
			    		        	MainActivity.serviceImage = R.drawable.p2_service;
			    		        	
			    				}else if(value.compareToIgnoreCase("SP 320SN") == 0){
			    					MainActivity.baseImage = R.drawable.mf2a_base;
					    	        MainActivity.cautionImage = R.drawable.mf2a_caution;
					    	        MainActivity.point1Image = R.drawable.mf2a_point_1;
					    	        MainActivity.point2Image = R.drawable.mf2a_point_2;
					    	        MainActivity.point3Image = R.drawable.mf2a_point_3;
					    	        MainActivity.point4Image = R.drawable.mf2a_point_4;
					    	        MainActivity.serviceImage = R.drawable.mf2a_service;
					    	        
			    				}else if(value.compareToIgnoreCase("SP 325SNw") == 0 || 
			    						 value.compareToIgnoreCase("SP 320SFN") == 0||
			    						 value.compareToIgnoreCase("SP 325SFNw") == 0||
			    						 value.compareToIgnoreCase("SP 2200SFL") == 0||
			    						 value.compareToIgnoreCase("SP 377SNwX") == 0||
			    						 value.compareToIgnoreCase("SP 377SFNwX") == 0){
			    					MainActivity.baseImage = R.drawable.mf2_base;
					    	        MainActivity.cautionImage = R.drawable.mf2_caution;
					    	        MainActivity.point1Image = R.drawable.mf2_point_1;
					    	        MainActivity.point2Image = R.drawable.mf2_point_2;
					    	        MainActivity.point3Image = R.drawable.mf2_point_3;
					    	        MainActivity.point4Image = R.drawable.mf2_point_4;
					    	        MainActivity.serviceImage = R.drawable.mf2_service;
					    	        
			    				}
			    				// This list is the union of the three image groups above, so a
			    				// recognised model always has its image set assigned.
			    				if(value.compareToIgnoreCase("SP 320DN") == 0 ||
			    				   value.compareToIgnoreCase("SP 325DNW") == 0 ||
			    				   value.compareToIgnoreCase("SP 2200L") == 0 || 
			    				   value.compareToIgnoreCase("SP 320SN") == 0 || 
			    				   value.compareToIgnoreCase("SP 320SFN") == 0 ||
			    				   value.compareToIgnoreCase("SP 325SNw") == 0 ||
			    				   value.compareToIgnoreCase("SP 325SFNw") == 0 ||
			    				   value.compareToIgnoreCase("SP 2200SFL") == 0 ||
			    				   value.compareToIgnoreCase("SP 377DNwX") == 0||
			    				   value.compareToIgnoreCase("SP 377SNwX") == 0||
			    				   value.compareToIgnoreCase("SP 377SFNwX") == 0){	
			    					MainActivity.currentPrinter.MODEL = value;
			    					// Leaving the receive loop here means only the first complete
			    					// reply is used.
			    					break;
			    				}else{
			    					// IP is cleared too, so currentPrinter names no device after
			    					// an unknown model answers.
			    					MainActivity.currentPrinter.MODEL = "";
			    					MainActivity.currentPrinter.IP = "";
			    					MainActivity.currentPrinter.VERSION = "";
				    				MainActivity.currentPrinter.VSTATUS = "";
			    					bRet = false;
			    					break;
			    				}
		    				}
	    				}
	    			} 
	        	}
	        }
	     } catch (SocketException e1) {
	        e1.printStackTrace();
	        bRet = false;
	    } catch (Exception e2) {
	        e2.printStackTrace();
	        bRet = false;
	    }
	    if( socket!=null && !socket.equals(null) && !socket.isClosed() ){
			socket.close();
	    }
		return bRet;
	}
	/**
	 * searchPrinter calls this once per reply that carries "MODEL:", on the thread running the
	 * search.
	 */
	public static interface SearchPrinterCallback
	{
		void onFindPrinter(Printer printer);
	}
	
	/**
	 * alive is true only together with a Printer; every false comes with null.
	 */
	public static interface PingCallback
	{
		void isAlive(boolean alive,Printer printer);
	}
 }
