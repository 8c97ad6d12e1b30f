package com.philips.projectors.clients;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends one probe, to the broadcast address unless the system property discovery.address names
 * another, then passes each reply to onPacketReceived until 2000 ms pass with no
 * reply. The socket is then closed, so run() can be used only once per instance.
 */
public abstract class DiscoveryClient {

	private DatagramSocket socket = new DatagramSocket();
	private DatagramPacket sendPacket;

	public DiscoveryClient(int port, byte[] sendData) throws IOException {
		socket.setBroadcast(true);
		socket.setSoTimeout(2000);
		
		sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255")), port);
	}
	
	public void run() throws IOException {
		socket.send(sendPacket);
		
		while (true) {
			
			// A fresh buffer is needed for each reply because getData() passes out this array
			// itself. It stays 15000 bytes long whatever the reply's size.
			byte[] recvBuf = new byte[15000];
			DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
			
			try {
				socket.receive(receivePacket);
				
				onPacketReceived(receivePacket.getAddress().getHostAddress(), receivePacket.getData());
				
			} catch (SocketTimeoutException e) {
				break;
			}
		}
		
		socket.close();
	}
	
	protected abstract void onPacketReceived(String address, byte[] data);
}
