package com.dorratec.gimbal.sonycamera;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.dorratec.gimbal.util.AppLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds remote-controllable cameras on the joined network with SSDP. search sends one M-SEARCH for
 * the camera remote-control service from a background thread, to the address in the system
 * properties "ssdp.host" and "ssdp.port" (by default the SSDP group 239.255.255.250:1900). For
 * SEARCH_TIME ms it reads the answers; for each new LOCATION it fetches the device description
 * and reports the camera. The listener is called on the main thread: onStart, onDeviceFound for
 * each camera, then onComplete.
 */
public class CameraSearcher {

    private static final String TAG = "CameraSearcher";
    private static final String SEARCH_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final int SEARCH_TIME = 3000;

    private Handler handler = new Handler(Looper.getMainLooper());

    public void search(final SearchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                searchDevices(listener);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
        }).start();
    }

    private void searchDevices(final SearchListener listener) {
        String host = System.getProperty("ssdp.host", "239.255.255.250");
        int port = Integer.parseInt(System.getProperty("ssdp.port", "1900"));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: " + SEARCH_TARGET + "\r\n"
                + "\r\n";
        List<String> locations = new ArrayList<>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] data = request.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(host, port)));

            long endTime = System.currentTimeMillis() + SEARCH_TIME;
            byte[] buffer = new byte[1024];
            while (true) {
                int remaining = (int) (endTime - System.currentTimeMillis());
                if (remaining <= 0) {
                    break;
                }
                socket.setSoTimeout(remaining);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                String location = findHeader(response, "LOCATION");
                // A camera may answer more than once; each description is fetched once.
                if (location == null || locations.contains(location)) {
                    continue;
                }
                locations.add(location);
                final CameraDevice device = fetchDevice(location);
                if (device != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDeviceFound(device);
                        }
                    });
                }
            }
        } catch (SocketTimeoutException e) {
            // the search time is over
        } catch (IOException e) {
            AppLog.d(TAG, "search failed: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Header names are compared ignoring case, e.g. "Location: http://x/" gives "http://x/" for
     * name "LOCATION". Returns null if the header is absent.
     */
    private String findHeader(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Reads friendlyName, modelName and the first X_ScalarWebAPI_ActionList_URL of the device
     * description at the given URL. Returns null if it cannot be fetched or parsed.
     */
    private CameraDevice fetchDevice(String location) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(SEARCH_TIME);
            connection.setReadTimeout(SEARCH_TIME);
            InputStream in = connection.getInputStream();
            String friendlyName = null;
            String modelName = null;
            String serviceUrl = null;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Namespaces are processed, so getName gives the name without the "av:" prefix.
                    String tag = parser.getName();
                    if ("friendlyName".equals(tag) && friendlyName == null) {
                        friendlyName = parser.nextText();
                    } else if ("modelName".equals(tag) && modelName == null) {
                        modelName = parser.nextText();
                    } else if ("X_ScalarWebAPI_ActionList_URL".equals(tag) && serviceUrl == null) {
                        serviceUrl = parser.nextText();
                    }
                }
                event = parser.next();
            }
            return new CameraDevice(friendlyName, modelName, serviceUrl);
        } catch (IOException | XmlPullParserException e) {
            AppLog.d(TAG, "description of " + location + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface SearchListener {
        void onStart();

        void onDeviceFound(CameraDevice cameraDevice);

        void onComplete();
    }
}
