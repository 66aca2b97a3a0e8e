/*
 * Holds the state of one Bluetooth exchange behind methods synchronized on the instance: the data
 * buffer, a status message, the found service names and progress flags. The mark methods ignore
 * their argument and only ever set their flag to true, and no method here clears them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BluetoothSession {
	
	
	private byte[] data = null;	
	private boolean ready = false;
	private String status = null;
	private MultiTypeMap services = null;
	private boolean sent = false;
	private boolean received = false;
	private boolean inquiryStarted = false;
	private boolean inquiryDone = false;
	
	private boolean closed = false;
	
	public final synchronized byte[] getData() {
		return data;
	}
	
	public final synchronized void setData(byte[] d) {
		data = d;
	}

	
	public final synchronized boolean isClosed() {
		return closed;
	}
	
	public final synchronized void setClosed(boolean b) {
		closed = b;
	}
	
	public final synchronized boolean isReady() {
		return ready;
	}
	
	public final synchronized String getStatus() {
		return status;
	}
	
	public final synchronized MultiTypeMap getServices() {
		return services;
	}
	
	public final synchronized boolean isSent() {
		return sent;
	}
	
	public final synchronized void markSent(boolean b) {
		sent = true;
	}
	
	public final synchronized boolean isReceived() {
		return received;
	}
	
	public final synchronized void markReceived(boolean b) {
		received = true;
	}
	
	public final synchronized boolean isInquiryStarted() {
		return inquiryStarted;
	}
	
	public final synchronized void markInquiryStarted(boolean b) {
		inquiryStarted = true;
	}
	
	public final synchronized boolean isInquiryDone() {
		return inquiryDone;
	}
	
	public final synchronized void markInquiryDone(boolean b) {
		inquiryDone = true;
	}
	
	
	public final synchronized void setReady(boolean b) {
		ready = b;
	}
	
	public final synchronized void setStatus(String s) {
		status = s;
		// notifyChanged has an empty body, so setting the status only stores it.
		notifyChanged();
	}
	
	public final synchronized void notifyChanged() {
		
	}
	
	/*Load service names into a multimap*/
	public final synchronized boolean loadServices(Hashtable foundDevices) {
		
		
		// Hashtable key order is unspecified, so the free keys given to the names follow no
		// discovery order. An empty table sets a status and returns false, leaving services as
		// they were; keys must be Strings or the cast throws.
		Enumeration names = foundDevices.keys();
		if (!names.hasMoreElements()) {setStatus("BluetoothDataWrapper : No servers names in found services"); return false;}
		
		MultiTypeMap m = new MultiTypeMap((byte)1, (byte)5, 10);
		
		while (names.hasMoreElements()){
			String serviceName = (String)names.nextElement();
			m.put(m.getFreeKey(), serviceName);
		}
		
		// The finished map replaces services in one step, so getServices never returns a
		// half-built map.
		services = m;
		
		return true;
		
	}
	
	

}
