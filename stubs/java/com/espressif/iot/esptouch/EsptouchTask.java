/*
 * Stand-in for the ESP-TOUCH library (not served by any registry): a small working replacement.
 * It sends the network's SSID, password and BSSID and this phone's address in UDP datagrams to the
 * board, every 10 ms, and waits for the boards' answers on UDP port 18266; an answer is
 * [SSID length + password length + 9][the board's 6-byte BSSID][its 4-byte IPv4 address].
 * Settings (system properties): esptouch.target, the address the datagrams go to (a phone sends
 * them to the broadcast address; default 127.0.0.1), esptouch.port (7001), esptouch.listen.port
 * (18266), esptouch.timeout in ms (58000).
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {
	private final byte[] ssid;
	private final byte[] bssid;
	private final byte[] password;
	private volatile boolean interrupted = false;

	public EsptouchTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.password = password;
	}

	public void interrupt() {
		interrupted = true;
	}

	private byte[] frame(InetAddress local) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ssid.length);
		out.write(ssid, 0, ssid.length);
		out.write(password.length);
		out.write(password, 0, password.length);
		out.write(bssid.length);
		out.write(bssid, 0, bssid.length);
		out.write(local.getAddress(), 0, 4);
		return out.toByteArray();
	}

	/** Runs until count boards answered, the timeout or interrupt(); one failed result if none did. */
	public List<IEsptouchResult> executeForResults(int count) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		InetAddress target;
		try {
			target = InetAddress.getByName(System.getProperty("esptouch.target", "127.0.0.1"));
		} catch (Exception e) {
			results.add(new Result(false, interrupted, null, null));
			return results;
		}
		int port = Integer.getInteger("esptouch.port", 7001);
		long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000L);
		try (DatagramSocket sender = new DatagramSocket();
			 DatagramSocket listener = new DatagramSocket(Integer.getInteger("esptouch.listen.port", 18266))) {
			listener.setSoTimeout(10);
			byte[] data = frame(target.isLoopbackAddress() ? target : InetAddress.getLocalHost());
			byte[] answer = new byte[11];
			while (!interrupted && results.size() < count && System.currentTimeMillis() < deadline) {
				sender.send(new DatagramPacket(data, data.length, target, port));
				DatagramPacket packet = new DatagramPacket(answer, answer.length);
				try {
					listener.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (packet.getLength() == 11 && (answer[0] & 0xff) == ssid.length + password.length + 9) {
					StringBuilder hex = new StringBuilder();
					for (int i = 1; i < 7; i++) {
						hex.append(String.format("%02x", answer[i] & 0xff));
					}
					byte[] ip = {answer[7], answer[8], answer[9], answer[10]};
					results.add(new Result(true, false, hex.toString(), InetAddress.getByAddress(ip)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (results.isEmpty()) {
			results.add(new Result(false, interrupted, null, null));
		}
		return results;
	}

	private static class Result implements IEsptouchResult {
		private final boolean suc;
		private final boolean cancelled;
		private final String bssid;
		private final InetAddress address;

		Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
			this.suc = suc;
			this.cancelled = cancelled;
			this.bssid = bssid;
			this.address = address;
		}

		public boolean isSuc() { return suc; }

		public boolean isCancelled() { return cancelled; }

		public String getBssid() { return bssid; }

		public InetAddress getInetAddress() { return address; }
	}
}
