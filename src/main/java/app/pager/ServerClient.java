package app.pager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import z.playw.neenya.NeenyaMIDlet;

/**
 * One exchange with the game's server, run on a worker thread. The request is the game's server
 * code, the type, the device id and the stored alias as UTF strings and numbers, then the body
 * written to output. The reply is the result code byte, then the rest for input. Also the record
 * store access of the game.
 */
public final class ServerClient implements Runnable {

    public static String serverCode;
    public static boolean onlineEnabled;
    public static boolean saveEnabled;

    public int type;
    public ByteArrayOutputStream output;
    public InputStream input;
    public HttpConnection connection;
    public int resultCode = -1;

    public ServerClient(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    // The server settings from the application properties
    public static void readProperties() {
        serverCode = NeenyaMIDlet.instance.getAppProperty("Server-Code");
        onlineEnabled = "true".equals(NeenyaMIDlet.instance.getAppProperty("Online-Enabled"));
        saveEnabled = "true".equals(NeenyaMIDlet.instance.getAppProperty("Save-Enabled"));
    }

    // 0: the game's requests, 1: the ranking web page
    public static String serverUrl(int index) {
        return NeenyaMIDlet.instance.getAppProperty("Server-Url-" + index);
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(serverUrl(0));
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream dos = new DataOutputStream(connection.openOutputStream());
            dos.writeUTF(serverCode);
            dos.writeByte(type);
            dos.writeLong(deviceId());
            String alias = GameScreens.loadAlias();
            dos.writeUTF(alias == null ? "" : alias);
            dos.write(output.toByteArray());
            dos.close();
            input = connection.openInputStream();
            resultCode = input.read();
        } catch (Exception e) {
            // No answer: error -6, shown as the server's own errors are
            resultCode = 6;
            input = new ByteArrayInputStream(new byte[]{-6});
        }
    }

    // Made once per phone and kept, so the server knows whose alias to look up
    private static long deviceId() throws Exception {
        DataInputStream dis = openRecord("device");
        if (dis != null) {
            return dis.readLong();
        }
        long id = new Random().nextLong();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new DataOutputStream(baos).writeLong(id);
        writeRecord("device", baos);
        return id;
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    // Keeps the bytes as the one record of the store
    public static void writeRecord(String name, ByteArrayOutputStream data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] bytes = data.toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
        } else {
            store.setRecord(1, bytes, 0, bytes.length);
        }
        store.closeRecordStore();
    }

    // The record of the store, or null when there is none
    public static DataInputStream openRecord(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }
}
