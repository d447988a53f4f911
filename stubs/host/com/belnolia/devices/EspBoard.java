/*
 * Stand-in for the ESP board answering ESP-TOUCH (a device, not rebuilt): it takes the UDP
 * datagrams of stubs/'s ESP-TOUCH replacement on loopback port 7001 ([SSID length][SSID][password
 * length][password][BSSID length][BSSID][sender's IPv4]), and when it knows that network with that
 * password it answers the sender on port 18266 with [SSID length + password length + 9][its
 * 6-byte BSSID][its IPv4 address].
 */
package com.belnolia.devices;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class EspBoard implements AutoCloseable {
	public final byte[] bssid;
	public final byte[] ip;
	/** the networks it can join, name to password */
	public final Map<String, String> networks = new LinkedHashMap<String, String>();
	private final DatagramSocket socket;

	public EspBoard(byte[] bssid, byte[] ip) throws Exception {
		this.bssid = bssid;
		this.ip = ip;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("esptouch.port", 7001)));
		Thread thread = new Thread(this::listen, "esp board");
		thread.setDaemon(true);
		thread.start();
	}

	private void listen() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] d = packet.getData();
				int ssidLength = d[0] & 0xff;
				String ssid = new String(d, 1, ssidLength, StandardCharsets.UTF_8);
				int passwordLength = d[1 + ssidLength] & 0xff;
				String password = new String(d, 2 + ssidLength, passwordLength, StandardCharsets.UTF_8);
				int at = 2 + ssidLength + passwordLength;
				InetAddress sender = InetAddress.getByAddress(new byte[] {d[at + 1 + d[at]], d[at + 2 + d[at]], d[at + 3 + d[at]], d[at + 4 + d[at]]});
				if (password.equals(networks.get(ssid))) {
					byte[] answer = new byte[11];
					answer[0] = (byte) (ssidLength + passwordLength + 9);
					System.arraycopy(bssid, 0, answer, 1, 6);
					System.arraycopy(ip, 0, answer, 7, 4);
					socket.send(new DatagramPacket(answer, answer.length, sender, Integer.getInteger("esptouch.listen.port", 18266)));
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
