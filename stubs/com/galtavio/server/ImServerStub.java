/*
 * Stand-in for the IM server, which can't be had here: the address lookup over HTTP and the MQTT broker
 * with the service's own replies, written from YunConnection's side of the talk. It frames MQTT with the
 * codec of the mqtt-client package; tests and the example start it in-process on loopback.
 */
package com.galtavio.server;

import com.sun.net.httpserver.HttpServer;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.codec.CONNACK;
import org.fusesource.mqtt.codec.CONNECT;
import org.fusesource.mqtt.codec.DISCONNECT;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PINGREQ;
import org.fusesource.mqtt.codec.PINGRESP;
import org.fusesource.mqtt.codec.PUBLISH;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImServerStub {
    public static final String HOST = "127.0.0.1";
    //YunConnection 在地址后面加上 :1883
    public static final int MQTT_PORT = 1883;

    private final Map<String, String> accounts;
    private final Map<String, String[]> sessionMembers = new ConcurrentHashMap<String, String[]>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private HttpServer httpServer;
    private ServerSocket serverSocket;

    //accounts: uid -> token
    public ImServerStub(Map<String, String> accounts) {
        this.accounts = accounts;
    }

    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        httpServer.createContext("/", exchange -> {
            byte[] body = ("{\"url\": \"" + HOST + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(HOST, MQTT_PORT));
        new Thread(() -> {
            try {
                while (true) {
                    new Client(serverSocket.accept()).start();
                }
            } catch (IOException e) {
                //停止了
            }
        }).start();
    }

    //地址服务的地址, 给 IMConfig.Im_Url_Address
    public String lookupAddress() {
        return "http://" + HOST + ":" + httpServer.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        serverSocket.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    private class Client extends Thread {
        private final Socket socket;
        private String uid = "";
        private String clientId = "";

        Client(Socket socket) {
            this.socket = socket;
        }

        //客户端的topic: clientId 去掉第一个字符
        private String topic() {
            return clientId.substring(1);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                CONNECT connect = new CONNECT().decode(read(in));
                uid = connect.userName().toString();
                clientId = connect.clientId().toString();
                String token = accounts.get(uid);
                if (token == null || !token.equals(connect.password().toString())) {
                    send(new CONNACK().code(CONNACK.Code.values()[token == null ? 3 : 5]).encode());
                    return;
                }
                send(new CONNACK().code(CONNACK.Code.CONNECTION_ACCEPTED).encode());
                for (Client older : clients) {
                    //同一个uid和同一个踢除组在别的设备上登录
                    if (older.uid.equals(uid) && older.clientId.charAt(2) == clientId.charAt(2) && !older.topic().equals(topic())) {
                        older.publish("{\"returnCode\":\"10\"}");
                    }
                }
                clients.add(this);
                publish("{\"returnCode\":\"11\"}");
                // Only PUBLISH, PINGREQ and DISCONNECT are handled here, and other frames are
                // skipped without reply, so SUBSCRIBE gets no SUBACK and a QoS 1 or 2 PUBLISH gets
                // no acknowledgement, unlike an MQTT broker, which answers each.
                while (true) {
                    MQTTFrame frame = read(in);
                    if (frame.messageType() == PUBLISH.TYPE) {
                        onPublish(new PUBLISH().decode(frame));
                    } else if (frame.messageType() == PINGREQ.TYPE) {
                        send(new PINGRESP().encode());
                    } else if (frame.messageType() == DISCONNECT.TYPE) {
                        return;
                    }
                }
            } catch (Exception e) {
                //连接已断开
            } finally {
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        private void onPublish(PUBLISH publish) throws Exception {
            String topicName = publish.topicName().toString();
            if (!topicName.startsWith("y2w/session/")) {
                return;
            }
            String sessionId = topicName.substring("y2w/session/".length());
            JSONObject command = new JSONObject(publish.payload().utf8().toString());
            if ("updateSession".equals(command.optString("cmd"))) {
                sessionMembers.put(sessionId, command.optString("members").split(","));
            }
            //返回给发送者, 带着同一个y2wMessageId
            publish(command.toString());
            command.remove("y2wMessageId");
            for (String member : sessionMembers.getOrDefault(sessionId, new String[0])) {
                for (Client client : clients) {
                    if (client.uid.equals(member) && !member.equals(uid)) {
                        client.publish(command.toString());
                    }
                }
            }
        }

        private void publish(String body) {
            try {
                // Pushes to the client's topic whether or not the client subscribed to it, unlike
                // an MQTT broker, which delivers only on subscribed topics.
                send(new PUBLISH().topicName(new UTF8Buffer(topic())).payload(new Buffer(body.getBytes("UTF-8"))).encode());
            } catch (IOException e) {
                //这个连接自己的线程会结束它
            }
        }

        private MQTTFrame read(DataInputStream in) throws IOException {
            byte header = in.readByte();
            int length = 0;
            for (int shift = 0; ; shift += 7) {
                int digit = in.readUnsignedByte();
                length |= (digit & 0x7f) << shift;
                if ((digit & 0x80) == 0) {
                    break;
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            return new MQTTFrame(new Buffer(body)).header(header);
        }

        private synchronized void send(MQTTFrame frame) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int length = 0;
            for (Buffer buffer : frame.buffers) {
                length += buffer.length;
            }
            out.write(frame.header());
            do {
                int digit = length & 0x7f;
                length >>>= 7;
                out.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            for (Buffer buffer : frame.buffers) {
                out.write(buffer.data, buffer.offset, buffer.length);
            }
            socket.getOutputStream().write(out.toByteArray());
        }
    }
}
