/*
 * Finds a supported USB MIDI device, opens it and moves MIDI bytes between the app and its
 * endpoints, using static state that every method shares. The call order is fixed:
 * detectBelnoliaHIDDev picks a device and sets DeviceType, then initBelnoliaHIDDev claims a
 * matching interface, sizes the buffers and starts a reader thread. That thread loops reading IN
 * packets into a 512-byte ring buffer, which ReadMidiProc drains for callers. WriteMidiProc splits
 * outgoing data into endpoint-sized packets and sends them with bulkTransfer. freeBelnoliaHIDDev
 * stops the thread and releases the connection.
 */
package com.belnolia.mitone;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class BelnoliaHID {
    
    /**
     * Set by initBelnoliaHIDDev and cleared by freeBelnoliaHIDDev; isConnected, writeDev and
     * readDev all test it for null.
     */
    static UsbDeviceConnection m_UsbConnection = null;
    static UsbManager m_UsbManager = null;
    /**
     * The IN request is reused for every read: readDev queues it, then waits on the connection.
     */
    static UsbRequest m_UsbRequest_in = null;
    static UsbRequest m_UsbRequest_out = null;
    /**
     * Chosen by initBelnoliaHIDDev from the claimed interface; a null endpoint makes writeDev or
     * readDev return false.
     */
    static UsbEndpoint m_UsbOutEp = null;
    static UsbEndpoint m_UsbInEp = null;
    static UsbInterface m_UsbInf= null;
    
    /**
     * These are defaults until initBelnoliaHIDDev stores the endpoints' max packet sizes. Every
     * transfer below uses exactly these lengths.
     */
    static int OUTEP_PKT_SZ = 16;
    static int INEP_PKT_SZ = 16;

    /**
     * ReadMidiBuffer is a ring: ReadMidiWr and ReadMidiRd only grow until reset to zero, and are
     * reduced modulo READBUFFERSIZE on access, so ReadMidiWr - ReadMidiRd is the number of unread
     * bytes. The reader thread advances Wr and ReadMidiProc advances Rd.
     */
    static final int READBUFFERSIZE = 512;
    static byte[] ReadMidiBuffer = new byte[READBUFFERSIZE];
    static int ReadMidiWr = 0;
    static int ReadMidiRd = 0;

    /**
     * Sendbytes holds outgoing packets and also receives the version reply. Transferbytes is the
     * copy that is actually transferred.
     */
    static byte[] Sendbytes = new byte[64];
    static byte[] Transferbytes = new byte[64];
    /**
     * Allocated with INEP_PKT_SZ capacity by sizeBuffers and again by StartReadMidiProc; readDev
     * queues into it.
     */
    static ByteBuffer Receivebytes;
    static byte[] Readbytes = new byte[64];

    /**
     * Sizes the packet buffers to the endpoints' max packet sizes, e.g. 512 on a high-speed bulk
     * endpoint, and gives reads a receive buffer before the first one (the HID version reply).
     */
    private static void sizeBuffers() {
        // With 16-byte interrupt endpoints, size is 64 because HID_COMM_SIZE is larger; with
        // 512-byte bulk endpoints it is 512. Copies of OUTEP_PKT_SZ or INEP_PKT_SZ bytes therefore
        // stay inside the arrays.
        int size = Math.max(HID_COMM_SIZE, Math.max(OUTEP_PKT_SZ, INEP_PKT_SZ));
        Sendbytes = new byte[size];
        Transferbytes = new byte[size];
        Readbytes = new byte[size];
        Receivebytes = ByteBuffer.allocate(INEP_PKT_SZ);
    }

    /**
     * HID_DEVICE is one of the DeviceType codes returned by isBelnoliaDev, along with the three
     * declared near the end of the class; 0 means no match.
     */
    static final int HID_DEVICE = 16;
    static final int HID_COMM_SIZE = 64;
    /**
     * Command byte of the version request. A reply counts only when its high nibble equals this
     * value, and its low nibble then gives the length of the version string.
     */
    static final byte HID_GETVERSION = 0x10;
    static final byte HID_SENDMIDI = 0x00;
    /**
     * Last result of isBelnoliaDev, stored by detectBelnoliaHIDDev; initBelnoliaHIDDev branches on
     * it.
     */
    private static int DeviceType = 0;
    
    /**
     * Started by StartReadMidiProc and interrupted by freeBelnoliaHIDDev.
     */
    private static Thread mThreadReadMidi;

    private static String TAG = "multakusb";

    /**
     * Relies on DeviceType having been set by detectBelnoliaHIDDev first. HID needs an interface
     * with exactly two interrupt endpoints, one in and one out, plus a valid version reply. The
     * MIDI types take bulk endpoints. Returns false without permission, or when open or claim
     * fails.
     */
    public static boolean initBelnoliaHIDDev(UsbManager usbManager, UsbDevice usbdevice) {
        UsbEndpoint ep = null;

        // get interface
        int totalInterface = usbdevice.getInterfaceCount();
        if (DeviceType == HID_DEVICE) {  // has HID
            for (int nIndex = 0; nIndex < totalInterface; nIndex++) {
                m_UsbInf = usbdevice.getInterface(nIndex);
                // The interface needs exactly two endpoints, and both must be interrupt endpoints,
                // one in each direction; otherwise the null check below stops the loop.
                if (m_UsbInf.getEndpointCount() == 2) {
                    // Cleared so that endpoints from an earlier device or interface cannot pass
                    // the null check below.
                    m_UsbOutEp = null;
                    m_UsbInEp = null;

                    for (int i = 0; i < 2; i++) {
                        ep = m_UsbInf.getEndpoint(i);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                m_UsbOutEp = ep;
                                OUTEP_PKT_SZ = m_UsbOutEp.getMaxPacketSize();
                                Log.i(TAG, "get out ep " + OUTEP_PKT_SZ);
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                m_UsbInEp = ep;
                                INEP_PKT_SZ = m_UsbInEp.getMaxPacketSize();
                                Log.i(TAG, "get in ep " + INEP_PKT_SZ);
                            }
                        }
                    }

                    if (m_UsbOutEp == null || m_UsbInEp == null) {
                        Log.i(TAG, "no correct ep ");
                        break;
                    }

                    if (usbManager.hasPermission(usbdevice)) {

                        m_UsbConnection = usbManager.openDevice(usbdevice);
                        if (m_UsbConnection == null) {
                            break;
                        }

                        // With force set to true, claimInterface detaches a kernel driver that
                        // holds the interface.
                        if (!m_UsbConnection.claimInterface(m_UsbInf, true)) {    //注册接口
                            Log.i(TAG, "UsbConnection close");
                            m_UsbConnection.close();
                            break;
                        }
                        
                        Log.i(TAG, "find interface");
                        
                        // The IN request must exist before getHIDVersion, because its readDev
                        // queues this request.
                        m_UsbRequest_in = new UsbRequest();
                        m_UsbRequest_in.initialize(m_UsbConnection, m_UsbInEp);

                        Log.i(TAG, "usb midi plugin");
                        // Buffers are resized before the version exchange so that Sendbytes and
                        // Receivebytes match the lengths writeDev and readDev use.
                        sizeBuffers();
                        String ver = getHIDVersion();
                        if (ver != null) {
                            StartReadMidiProc();
                            return true;
                        }
                        // Without a valid version reply the device is released, and control falls
                        // through to the break and returns false.
                        freeBelnoliaHIDDev(usbManager);

                    } else {
                        Log.i(TAG, "no permision");

                    }
                    break;
                }
            }
        } else if ((DeviceType == BELNOLIA_MIDI_DEVICE) ||
        		(DeviceType == COMMON_MIDI_DEVICE) ||
        		(DeviceType == BELNOLIA_MIDI2_DEVICE)) { //MIDI
            // Any interface with at least one endpoint is the candidate, and only its bulk
            // endpoints are collected.
            for (int nIndex = 0; nIndex < totalInterface; nIndex++) {
                m_UsbInf = usbdevice.getInterface(nIndex);
                int endpointcnt = m_UsbInf.getEndpointCount();
                if (endpointcnt > 0) {
                    m_UsbOutEp = null;
                    m_UsbInEp = null;

                    for (int i = 0; i < endpointcnt; i++) {
                        ep = m_UsbInf.getEndpoint(i);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                m_UsbOutEp = ep;
                                OUTEP_PKT_SZ = m_UsbOutEp.getMaxPacketSize();
                                Log.i(TAG, "get out ep " + OUTEP_PKT_SZ);
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                m_UsbInEp = ep;
                                INEP_PKT_SZ = m_UsbInEp.getMaxPacketSize();
                                Log.i(TAG, "get in ep " + INEP_PKT_SZ);
                            }
                        }
                    }

                    // Unlike the HID branch, one direction is enough, so a device that can only
                    // send or only receive is accepted.
                    if ((m_UsbOutEp == null) && (m_UsbInEp == null)) {
                        Log.i(TAG, "no correct ep ");
                        break;
                    }

                    if (usbManager.hasPermission(usbdevice)) {
                    	
                        m_UsbConnection = usbManager.openDevice(usbdevice);
                        if (m_UsbConnection == null) {
                            break;
                        }
                        if (!m_UsbConnection.claimInterface(m_UsbInf, true)) {
                            Log.i(TAG, "UsbConnection close");
                            m_UsbConnection.close();
                            break;
                        }

                        Log.i(TAG, "find interface");
                        sizeBuffers();
                        // With no IN endpoint no reader thread starts, so nothing fills the ring
                        // buffer.
                        if(m_UsbInEp != null){
	                        m_UsbRequest_in = new UsbRequest();
	                        m_UsbRequest_in.initialize(m_UsbConnection, m_UsbInEp);
	                        StartReadMidiProc();
                        }

                        Log.i(TAG, "usb midi2 plugin");
                        return true;

                    } else {
                        Log.i(TAG, "no permision");

                    }
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Stops the reader thread, waiting at most 1000 ms, resets the ring indexes, closes the
     * requests, then releases and closes the connection. Exceptions from stopping the thread are
     * caught and printed so that the rest of the teardown still runs. Returns true only when a
     * connection was open.
     */
    public static boolean freeBelnoliaHIDDev(UsbManager usbManager) {

        try {
            mThreadReadMidi.interrupt();
            mThreadReadMidi.join(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ReadMidiWr = 0;
        ReadMidiRd = 0;

        // Requests are closed before the connection they were initialized with.
        if (m_UsbRequest_in != null) {
            m_UsbRequest_in.close();
        }
        m_UsbRequest_in = null;

        if (m_UsbRequest_out != null) {
            m_UsbRequest_out.close();
        }
        m_UsbRequest_out = null;

        if (m_UsbConnection != null) {
            synchronized (m_UsbConnection) {
                if (m_UsbConnection != null) {
                    // The interface is released before close. Clearing both fields makes
                    // isConnected report false and makes writeDev and readDev refuse to transfer.
                    m_UsbConnection.releaseInterface(m_UsbInf);
                    m_UsbConnection.close();
                    m_UsbInf = null;
                    m_UsbConnection = null;
                    Log.i(TAG, "usb audio plugout");
                    return true;
                }
                m_UsbConnection = null;
            }
        }
        return false;
    }

    /**
     * Sends exactly OUTEP_PKT_SZ bytes of sendbuf, through a copy in Transferbytes, with a 5000 ms
     * timeout; sendbuf must hold at least that many bytes. bulkTransfer returns a byte count or a
     * negative value, so any non-negative result counts as success. Exceptions are printed and
     * give false.
     */
    private static boolean writeDev(byte[] sendbuf) {

        if (m_UsbConnection == null) {
            Log.e(TAG, "Device OUT is not Connected");
            return false;
        }
        if (m_UsbOutEp == null) {
            return false;
        }

        // Only the first OUTEP_PKT_SZ bytes go out, so a shorter message relies on the caller
        // padding it, as WriteMidiProc does.
        for (int i = 0; i < OUTEP_PKT_SZ; i++) {
            Transferbytes[i] = sendbuf[i];
        }
        try {
            int ret = m_UsbConnection.bulkTransfer(m_UsbOutEp, Transferbytes, OUTEP_PKT_SZ, 5000);
            synchronized (m_UsbConnection) {
                synchronized (m_UsbOutEp) {
                    if (ret >= 0) {
                        return true;
                    } else {
                        Log.e(TAG, "writeDev error / " + ret);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Queues one IN transfer of INEP_PKT_SZ bytes into Receivebytes, blocks in requestWait until a
     * request completes, then copies those bytes into readbuf, which must hold INEP_PKT_SZ bytes.
     * It returns the result of queue.
     */
    private static boolean readDev(byte[] readbuf) {
        if (m_UsbConnection == null) {
            Log.e(TAG, "Device IN is not Connected");
            return false;
        }
        if (m_UsbInEp == null) {
            return false;
        }
        try {
            // Position is reset before queueing so that the transfer fills from the start, and
            // reset again afterwards so that get reads from the start.
            Receivebytes.position(0);
            boolean ret = m_UsbRequest_in.queue(Receivebytes, INEP_PKT_SZ);
            m_UsbConnection.requestWait();
            Receivebytes.position(0);
            Receivebytes.get(readbuf, 0, INEP_PKT_SZ);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static boolean isConnected(){
    	return m_UsbConnection != null;
    }

    /**
     * Sends the version command and reads up to ten replies, returning the first whose header
     * matches. For example, a first byte of 0x13 has high nibble 0x10, so it matches, and its low
     * nibble 3 turns bytes 1 to 3 into the string. Returns null if the write fails or no reply
     * matches.
     */
    public static String getHIDVersion() {
        Sendbytes[0] = HID_GETVERSION;
        if (writeDev(Sendbytes)) {
            for (int retry = 0; retry < 10; retry++) {
                // The reply overwrites the command in Sendbytes.
                if (readDev(Sendbytes)) {
                    int data = (Sendbytes[0] & 0xF0);
                    Log.i(TAG, "getHIDVersion : "+
                            Sendbytes[0] + "/" +
                            Sendbytes[1] + "/" +
                            Sendbytes[2] + "/" +
                            Sendbytes[3]
                            );
                    if (data == HID_GETVERSION) { //check header
                    	// Each reply byte becomes one char directly, and the length taken from the
                    	// nibble is at most 15.
                    	char[] strprint = new char[INEP_PKT_SZ];
                        int size = (Sendbytes[0] & 0x0F);
                        for (int i = 0; i < size; i++) {
                            strprint[i] = (char) Sendbytes[i+1];
                        }
                        String val = String.copyValueOf(strprint, 0, size);
                        Log.i(TAG, "GETVERSION OK >> "+val);
                        return val;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resets both ring indexes, which drops any unread input, and returns 0.
     */
    static public int InitDeviceProc(int data) {
		ReadMidiWr = 0;
		ReadMidiRd = 0;
        return 0;
    }

    /**
     * Same reset as InitDeviceProc.
     */
    static public int DeInitDeviceProc(int data) {
		ReadMidiWr = 0;
		ReadMidiRd = 0;
        return 0;
    }

    /**
     * Resets the ring, gives readDev a fresh receive buffer and starts a thread that calls
     * ReadMidiInTime until it is interrupted. Each call replaces mThreadReadMidi, so
     * freeBelnoliaHIDDev stops only the most recent thread.
     */
    static public void StartReadMidiProc() {
        ReadMidiWr = 0;
        ReadMidiRd = 0;
        Receivebytes = ByteBuffer.allocate(INEP_PKT_SZ);

        mThreadReadMidi = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                	ReadMidiInTime();
                }
            }
        });
        mThreadReadMidi.start();
    }
    
    /**
     * Reads one IN packet and appends its 4-byte events to the ring, stopping at the first event
     * whose first byte is zero. For example, a 64-byte packet holds up to 16 events; if event 3
     * starts with 0, only events 0 to 2 (12 bytes) are stored. Returns INEP_PKT_SZ after a read
     * and 0 otherwise.
     */
    private static int ReadMidiInTime() {
    	if(readDev(Readbytes)){
    		for (int i = 0; i < INEP_PKT_SZ/4; i++) {
    			if(Readbytes[i*4] != 0){
    				ReadMidiBuffer[ReadMidiWr%READBUFFERSIZE] = Readbytes[i*4]; ReadMidiWr++;
    				ReadMidiBuffer[ReadMidiWr%READBUFFERSIZE] = Readbytes[i*4+1]; ReadMidiWr++;
    				ReadMidiBuffer[ReadMidiWr%READBUFFERSIZE] = Readbytes[i*4+2]; ReadMidiWr++;
    				ReadMidiBuffer[ReadMidiWr%READBUFFERSIZE] = Readbytes[i*4+3]; ReadMidiWr++;
    			}else{
    				break;
    			}
    		}
    		return INEP_PKT_SZ;
    	}
    	return 0;
    }

    /**
     * Copies up to len unread bytes into data and advances ReadMidiRd, returning the count, or 0
     * when nothing is unread. For example, with Wr=20, Rd=12 and len=4 it copies ring positions 12
     * to 15 and returns 4.
     */
    static public int ReadMidiProc(byte[] data, int len) {

        int rdsz = ReadMidiWr - ReadMidiRd;

        if(rdsz > 0){
			if(rdsz > len){
				rdsz = len;
			}
			for(int i = 0; i<rdsz;i++){
				data[i] = ReadMidiBuffer[ReadMidiRd%READBUFFERSIZE];
				ReadMidiRd++;
			}
        }

        return rdsz;
    }

    /**
     * Splits data into packets of at most OUTEP_PKT_SZ bytes, zero-pads each one and sends them in
     * order with writeDev. For example, len 40 with 16-byte packets sends 16, 16 and 8 bytes,
     * sleeping 5 ms after each of the first two. With len 0 one all-zero packet is still sent.
     * Returns len whatever writeDev reports.
     */
    static public int WriteMidiProc(byte[] data, int len) {

        int  sendsz,sendszi,sz = len;
        
        sendsz = 0;
        do{
        	if(sz > OUTEP_PKT_SZ){
        		sendszi = OUTEP_PKT_SZ;
        	}else{
        		sendszi = sz;
        	}
            // Zeroing the whole packet first keeps bytes from the previous packet out of the
            // padding of a shorter one.
            for(int i =0 ;i<OUTEP_PKT_SZ;i++){
                Sendbytes[i] = 0;
            }
            for(int i =0 ;i<sendszi;i++){
                Sendbytes[i] = data[sendsz++];
            }
            writeDev(Sendbytes);
            sz -= sendszi;
            if(sz == 0){
                break;
            }
            try {
                // Pauses one third of a millisecond per byte, rounded down by integer division, so
                // 16 bytes give 5 ms.
                Thread.sleep(sendszi / 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }while(true);
        

        return len;
    }
    
	/**
	 * Further DeviceType codes; initBelnoliaHIDDev treats all three as MIDI devices with bulk
	 * endpoints.
	 */
	static final int BELNOLIA_MIDI_DEVICE = 7;
	static final int BELNOLIA_MIDI2_DEVICE = 8;
	static final int COMMON_MIDI_DEVICE = 3;
	
	/**
	 * Logs each interface's id, class, subclass, protocol and endpoint count, and returns true at
	 * the first audio class interface that has subclass 3 and at least one endpoint.
	 */
	public static boolean isCommonMidiDev(UsbDevice usbdevice){
		UsbInterface usbinf;
		int totalInterface = usbdevice.getInterfaceCount();
		for (int i = 0; i < totalInterface; i++) {
			usbinf = usbdevice.getInterface(i);
			
			Log.i(TAG,"device interface info:"
			+ usbinf.getId() + "-"
			+ usbinf.getInterfaceClass() + "-"
			+ usbinf.getInterfaceSubclass() + "-"
			+ usbinf.getInterfaceProtocol() + "-"
			+ usbinf.getEndpointCount()
					);

			if(usbinf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && 
					usbinf.getInterfaceSubclass() == 3 && usbinf.getEndpointCount() > 0){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The fixed vendor and product ids are checked first, so a device that matches them is never
	 * reported as a common MIDI device. Returns 0 when nothing matches.
	 */
	public static int isBelnoliaDev(UsbDevice usbdevice){
		if(usbdevice.getVendorId() == 0xF814 &&
				usbdevice.getProductId() == 0xD101){
			return HID_DEVICE;
		}else if(usbdevice.getVendorId() == 0xF814 &&
				usbdevice.getProductId() == 0xD100){
			return BELNOLIA_MIDI_DEVICE;
		}else if(isCommonMidiDev(usbdevice)){
			return COMMON_MIDI_DEVICE;
		}
		return 0;
	}
	
	/**
	 * Returns the first recognized device in map iteration order. It also sets DeviceType, which
	 * initBelnoliaHIDDev depends on.
	 */
	public static UsbDevice detectBelnoliaHIDDev(UsbManager usbManager) {
        // get device list
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null) {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
            	UsbDevice device = deviceIterator.next();
                if (device != null) {
                	// check device
                	DeviceType = isBelnoliaDev(device);
                	if(DeviceType == HID_DEVICE){
                        Log.d(TAG, "Find BELNOLIA MIDI DEVICE");
                        return device;
                	}else if ((DeviceType == BELNOLIA_MIDI_DEVICE)){
                        Log.d(TAG, "Find BELNOLIA MIDI DEVICE and switch");
                        return device;
                	}else if(DeviceType == COMMON_MIDI_DEVICE){
                        Log.d(TAG, "Find COMMON MIDI DEVICE and switch");
                        return device;
                	}
                }
            }
        }
		return null;
	}
	
	public static int getDeviceType(){
		return DeviceType;
	}
}
