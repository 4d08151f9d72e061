/*
 * Stands in for the Wi-Fi camera: answers an SSDP M-SEARCH on a UDP socket on 127.0.0.1 with an
 * HTTP/1.1 200 OK carrying the LOCATION of its device description, and serves that description
 * (friendlyName, modelName, the remote-control service URL) over HTTP on 127.0.0.1.
 * Point the app at it with -Dssdp.host=127.0.0.1 -Dssdp.port=getSsdpPort().
 */
package com.dorratec.gimbal.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WifiCamera implements AutoCloseable {

    public static final String SERVICE_TYPE = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    private final DatagramSocket ssdp;
    private final HttpServer http;

    public WifiCamera(String friendlyName, String modelName) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        byte[] description = ("<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>" + friendlyName + "</friendlyName><modelName>" + modelName + "</modelName>"
                + "<av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-sony-com:av\"><av:X_ScalarWebAPI_ServiceList>"
                + "<av:X_ScalarWebAPI_Service><av:X_ScalarWebAPI_ServiceType>camera</av:X_ScalarWebAPI_ServiceType>"
                + "<av:X_ScalarWebAPI_ActionList_URL>" + base + "/sony</av:X_ScalarWebAPI_ActionList_URL>"
                + "</av:X_ScalarWebAPI_Service></av:X_ScalarWebAPI_ServiceList></av:X_ScalarWebAPI_DeviceInfo>"
                + "</device></root>").getBytes(StandardCharsets.UTF_8);
        // Only this description is served; no handler sits under the /sony service URL, so
        // HttpServer answers any call there with 404, where a real camera runs its remote-control
        // API.
        http.createContext("/dd.xml", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, description.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(description);
            }
        });
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        byte[] answer = ("HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + base + "/dd.xml\r\n"
                + "SERVER: Host/1.0 UPnP/1.0 WifiCamera/1.0\r\n"
                + "ST: " + SERVICE_TYPE + "\r\n"
                + "USN: uuid:00000000-0000-0000-0000-000000000001::" + SERVICE_TYPE + "\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!ssdp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    ssdp.receive(packet);
                    String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (request.startsWith("M-SEARCH") && (request.contains(SERVICE_TYPE) || request.contains("ssdp:all"))) {
                        ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "wifi-camera-ssdp");
        responder.setDaemon(true);
        responder.start();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
