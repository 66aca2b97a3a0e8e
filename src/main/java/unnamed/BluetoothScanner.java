package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import phone.Midlet;

/**
 * BluetoothScanner - Runs as a background Runnable thread; performs device
 * and service discovery and sends the session's data to a selected peer.
 *
 * The data is sent over a stream connection using a service record
 * discovered by matching a specific UUID.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener {

	/** Time used to detect failed service searches (timeout after 5 seconds). */
	private static long lastSearchTime = 0L;
	/** 128-bit UUID identifying our specific Bluetooth service. */
	private static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040303545", false);

	// ---- Core resources ----

	/** The JSR-82 Bluetooth discovery agent - controls inquiry and service search. */
	private DiscoveryAgent agent;
	/** Collected RemoteDevice objects from inquiry. */
	private Vector devices = new Vector();
	/** Service records found by the service searches. */
	private Vector services = new Vector();
	/** Index pointer into the devices vector for the current service search. */
	private int searchIndex = 0;
	/** Flag: true while a service search is in progress. */
	private Boolean searching = new Boolean(false);
	/** Inquiry completion type code returned by inquiryCompleted(). */
	private int inquiryResult;

	// ---- Service / connection state ----

	/** Service search transaction IDs per device (-1 = none running). */
	private Vector transactionIds = new Vector();
	/** Target service name to connect to (null until set). */
	private String targetService;
	/** Map of service name -> ServiceRecord used when sending. */
	private Hashtable recordsByName = new Hashtable();
	/** Set to true to skip sending in the current cycle. */
	private boolean abort;
	/** UUIDs to search for during searchServices(): [SPP, SERVICE_UUID]. */
	private UUID[] searchUuids;
	/** Attribute IDs to retrieve per service during searchServices(). */
	private int[] attrIds;

	// ---- Lifecycle ----

	/** Background device-discovery thread. */
	private Thread worker;
	/** Set to true to cleanly shut down the worker thread. */
	private boolean stopped;
	/** BluetoothSession that owns this scanner and receives state changes. */
	private BluetoothSession listener;

	/**
	 * Creates a scanner linked to the given BluetoothSession and starts
	 * the background discovery thread.
	 *
	 * @param listener the BluetoothSession to receive status callbacks
	 */
	public BluetoothScanner(BluetoothSession listener) {
		this.listener = listener;
		worker = new Thread(this);
		worker.start();
	}

	// ---- Thread run() - discovery loop ----

	/**
	 * Main discovery thread. Initializes the JSR-82 stack, then enters
	 * the discovery loop: wait until released, inquire for nearby devices,
	 * build the service records, then wait for the user to select a target
	 * and send the session data to it.
	 */
	public final void run() {
		int initialized = 0;
		this.listener.notifyChanged();
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			String str = "max = " + LocalDevice.getProperty("bluetooth.sd.trans.max");
			this.listener.notifyChanged();
			initialized = 1;
		} catch (Exception error) {
			this.listener.setStatus("Can't initialize bluetooth: " + error);
		}

		// Bluetooth unavailable: the scanner stays idle
		if (initialized == 0) {
			return;
		}

		// Search for two service patterns:
		// [0] = 0x1101 (Serial Port Profile - well-known UUID)
		// [1] = SERVICE_UUID (our specific custom service)
		// One attribute ID: 0x0000 (service record handle)
		this.searchUuids = new UUID[2];
		this.searchUuids[0] = new UUID(4353L);
		this.searchUuids[1] = SERVICE_UUID;
		this.attrIds = new int[1];

		this.listener.setReady(true);

		try {
			searchLoop();
		} catch (Exception unexpectedError) {
			this.listener.setStatus("BT error: " + unexpectedError);
			unexpectedError.printStackTrace();
		}
	}

	// ---- DiscoveryListener callbacks ----

	/**
	 * Called when a Bluetooth device is found during inquiry.
	 * Adds the device to the collection and advances the service searches.
	 *
	 * @param btDevice the discovered device
	 * @param cod      the device class
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		synchronized (devices) {
			// Skip devices that were already found
			if (devices.indexOf(btDevice) == -1) {
				devices.addElement(btDevice);
				transactionIds.addElement(new Integer(-1));
				try {
					String name = btDevice.getFriendlyName(false);
					this.listener.notifyChanged();
				} catch (IOException networkError) {
					networkError.printStackTrace();
				}
			}
		}
		// Start or check the service search on the next device
		searchNextDevice();
	}

	/**
	 * Called when the inquiry (device scan) has completed.
	 * Stores the result code and clears the UI-block flag so the
	 * main discovery loop can continue.
	 *
	 * @param result inquiry completion code (0=COMPLETED, 5=TERMINATED, 7=ERROR)
	 */
	public final void inquiryCompleted(int result) {
		this.inquiryResult = result;
		listener.markInquiryDone(true);
		listener.setClosed(false);
	}

	/**
	 * Called when service records are discovered on a device.
	 * Stores all records and moves on to the next device.
	 *
	 * @param transID the transaction ID that was assigned by searchServices()
	 * @param sr      array of discovered service records
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] sr) {
		synchronized (this) {
			for (int k = 0; k < sr.length; ++k) {
				services.addElement(sr[k]);
				try {
					String devName = sr[k].getHostDevice().getFriendlyName(false);
					this.listener.notifyChanged();
				} catch (IOException error) {
					error.printStackTrace();
				}
			}
			this.listener.notifyChanged();
			// Clear the flag so the next device can be searched
			searching = new Boolean(false);
			searchIndex++;
			try {
				buildRecords();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Called when a service search on a device completes.
	 * Marks the transaction as done by setting its transId entry to -1.
	 *
	 * @param transID  the transaction ID
	 * @param respCode the response code
	 */
	public final synchronized void serviceSearchCompleted(int transID, int respCode) {
		int j = -1;
		for (int k = 0; k < transactionIds.size(); ++k) {
			if (((Integer)transactionIds.elementAt(k)).intValue() == transID) {
				j = k;
				break;
			}
		}
		if (j == -1) {
			listener.setStatus("Unexpected transaction index: " + transID);
		} else {
			// Mark slot as completed
			transactionIds.setElementAt(new Integer(-1), j);
			// No record came for the device being searched: the next one may be searched
			if (j == searchIndex && respCode != SERVICE_SEARCH_TERMINATED) {
				searching = new Boolean(false);
				searchIndex++;
			}
		}
		// When all slots are -1, all searches are done
		for (int k = 0; k < transactionIds.size(); ++k) {
			if (((Integer)transactionIds.elementAt(k)).intValue() != -1) {
				return;
			}
		}
	}

	// ---- Public control methods ----

	/** Notifies the listener that it may restart device inquiry. */
	public final void restartSearch() {
		listener.markInquiryStarted(true);
		listener.setClosed(false);
	}

	/** Cancels any ongoing inquiry (device scan in progress). */
	public final void stopInquiry() {
		agent.cancelInquiry(this);
	}

	/**
	 * Sets the name of the target service to send a payload to.
	 * Called by the UI when the user selects a peer to message.
	 *
	 * @param name the friendly name of the remote service
	 */
	public final void setTarget(String name) {
		targetService = name;
		listener.setClosed(false);
	}

	/**
	 * Requests clean shutdown of the background discovery thread.
	 * Called when the game is closing.
	 */
	public final void shutdown() {
		stopped = true;
		abort   = true;
		listener.setClosed(false);
		try {
			worker.join();
		} catch (InterruptedException interruptedException) {
		}
	}

	// ---- Discovery loop ----

	/**
	 * Main discovery sequence: inquire -> buildRecords -> connect -> loop.
	 * Each iteration of the outer loop performs one full discovery cycle.
	 */
	private void searchLoop() {
		while (!stopped) {
			// Phase 1: Block UI until BluetoothSession marks it ready
			listener.setClosed(true);
			waitUntilReady();
			if (stopped) {
				return;
			}
			listener.notifyChanged();

			// Phase 2: Discover nearby Bluetooth devices
			inquire();
			this.listener.notifyChanged();

			// Phase 3: Extract service records from discovered devices
			if (!buildRecords()) {
				continue;
			}

			// Phase 4: Send loop - repeats for each payload to send
			while (true) {
				abort = false;

				// Phase 5: Block input while sending
				listener.setClosed(true);
				// Phase 6: Wait for target to be marked selected
				waitUntilReady();
				if (stopped) {
					return;
				}

				if (targetService == null) {
					// No target set - start a new discovery cycle
					break;
				}

				// Phase 7: Send the session data to the selected service
				byte[] payload = listener.getData();
				ServiceRecord record = null;
				Object entry = recordsByName.get(targetService);
				if (entry == null) {
					this.listener.setStatus("Error: no record for: " + targetService);
				} else {
					if (entry instanceof ServiceRecord) {
						record = (ServiceRecord)entry;
					}
					// Open outbound connection using the connection URL in the service record
					OutputConnection sc = null;
					String urlString = null;
					if (!abort) {
						try {
							urlString = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
							sc = (StreamConnection)Connector.open(urlString);
						} catch (IOException connectError) {
							this.listener.setStatus("Note: can't connect to: " + urlString);
						}
						OutputStream out = null;
						if (sc != null) {
							try {
								out = sc.openOutputStream();
								// Send a 2-byte length prefix (big-endian)
								out.write(payload.length >> 8);
								out.write(payload.length & 0xff);
								out.write(payload);
								out.flush();
								this.listener.markReceived(true);
							} catch (IOException sendError) {
								this.listener.setStatus("Can't send data: " + sendError.getMessage());
							}
						}
						if (out != null) {
							try {
								out.close();
							} catch (IOException closeError) {
							}
						}
						if (sc != null) {
							try {
								sc.close();
							} catch (IOException closeError) {
							}
						}
					}
				}
				if (stopped) {
					return;
				}
			}
		}
	}

	/**
	 * Initiates a general inquiry for nearby Bluetooth devices.
	 * Clears previous device list, starts the inquiry, waits for completion,
	 * then launches service searches on all found devices.
	 *
	 * @return false if stopped or on an unexpected inquiry code, else true
	 */
	private boolean inquire() {
		// Reset state for fresh scan
		devices.removeAllElements();
		services.removeAllElements();
		searchIndex = 0;
		searching = new Boolean(false);

		// Block UI while inquiry runs
		listener.setClosed(true);
		try {
			// GIAC == General Inquiry Access Code - discover all devices
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException error) {
			listener.setStatus("Can't start device search. Can't start inquiry now: " + error);
			return true;
		}

		waitUntilReady();
		if (stopped) {
			return false;
		}

		// inquiryCompleted() sets listener.markInquiryDone(true) and listener.setClosed(false)
		switch (inquiryResult) {
			case INQUIRY_COMPLETED: {
				// COMPLETED - check if any devices were found
				if (devices.size() == 0) {
					listener.setStatus("No devices in range");
				}
				break;
			}
			case INQUIRY_ERROR:
				listener.setStatus("Device discovering error...");
				// Fall through - clear devices even on error
			case INQUIRY_TERMINATED: {
				// 7 = ERROR, 5 = TERMINATED
				devices.removeAllElements();
				break;
			}
			default: {
				listener.setStatus("system error: unexpected device discovery code: " + inquiryResult);
				return false;
			}
		}

		this.listener.notifyChanged();

		// Search each found device for our service
		while (searchIndex < devices.size()) {
			searchNextDevice();
			try {
				Thread.sleep(50);
			} catch (InterruptedException sleepError) {
				sleepError.printStackTrace();
			}
		}

		this.listener.notifyChanged();
		return true;
	}

	/**
	 * Searches for our service on the next device in the {@link #devices} vector.
	 * If a search times out (>5000ms since last attempt), cancels the active
	 * transaction and moves on to the next device.
	 *
	 * Uses {@link #lastSearchTime} to detect hung searches.
	 */
	private void searchNextDevice() {
		synchronized (this) {
			if (searching.booleanValue()) {
				// Search already in progress - check if it has timed out
				if (Midlet.lastFrameTime - lastSearchTime > 5000L) {
					agent.cancelServiceSearch(((Integer)transactionIds.elementAt(searchIndex)).intValue());
					// Reset for next device
					searching = new Boolean(false);
					transactionIds.setElementAt(new Integer(-1), searchIndex);
					searchIndex++;
					this.listener.notifyChanged();
				}
				return;
			}
			// Record when this search started
			lastSearchTime = Midlet.lastFrameTime;

			synchronized (devices) {
				// Bounds check - do nothing if we have exhausted all devices
				if (searchIndex >= devices.size()) {
					this.listener.notifyChanged();
					return;
				}

				RemoteDevice d = (RemoteDevice)devices.elementAt(searchIndex);
				if (d == null) {
					return;
				}

				try {
					String deviceName;
					try {
						deviceName = d.getFriendlyName(false);
						this.listener.notifyChanged();
					} catch (IOException nameEr) {
						nameEr.printStackTrace();
					}
					// Mark as searching, then start the service search
					searching = new Boolean(true);
					int transId = agent.searchServices(attrIds, searchUuids, d, this);
					transactionIds.setElementAt(new Integer(transId), searchIndex);
				} catch (BluetoothStateException serviceEr) {
					listener.setStatus("Can't search services for: " + d.getBluetoothAddress() + " due to " + serviceEr);
					// Mark the slot as invalid so it is skipped
					transactionIds.setElementAt(new Integer(-1), searchIndex);
					searching = new Boolean(false);
					searchIndex++;
				}
				return;
			}
		}
	}

	/**
	 * Converts discovered service records into a Hashtable keyed by
	 * the host device's friendly name, or its address when the name can't
	 * be read (with collision suffix), and passes it to the BluetoothSession
	 * via loadServices().
	 *
	 * @return result of BluetoothSession.loadServices()
	 */
	private boolean buildRecords() {
		recordsByName.clear();

		for (int i = 0; i < services.size(); ++i) {
			ServiceRecord r = (ServiceRecord)services.elementAt(i);
			String name = r.getHostDevice().getBluetoothAddress();
			try {
				name = r.getHostDevice().getFriendlyName(false);
			} catch (IOException infoEr) {
				infoEr.printStackTrace();
			}
			// Duplicate names get a numeric suffix to avoid collision
			if (recordsByName.containsKey(name)) {
				recordsByName.put(name + recordsByName.size(), r);
			} else {
				recordsByName.put(name, r);
			}
		}

		return this.listener.loadServices(recordsByName);
	}

	/**
	 * Spin-waits until this.listener.isClosed() returns false.
	 * Used as a blocking primitive to hold the discovery loop waiting for
	 * user input or external events.
	 */
	private void waitUntilReady() {
		while (this.listener.isClosed()) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException busyEr) {
				this.listener.setStatus("Process pause: " + busyEr);
				busyEr.printStackTrace();
			}
		}
	}
}
