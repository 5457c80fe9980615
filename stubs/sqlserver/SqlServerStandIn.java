/*
 * Stand-in for Microsoft SQL Server, for the tests and the README example only: SQL Server can't be
 * had here. It speaks the part of TDS 7.1 (what jTDS sends for TDS=8.0) that the programs use on a
 * loopback port: LOGIN7, SQL batches, and the RPC requests of prepared statements (sp_prepare,
 * sp_execute, sp_executesql, sp_prepexec, sp_unprepare). It hands the SQL to an embedded H2 database
 * in MSSQLServer mode, one database per database name in the login, kept under the data folder.
 * Any user and password are accepted. Written from the MS-TDS documentation and what jTDS sends.
 *
 * Start: java -cp "target/test-classes:target/dependency/*" sqlserver.SqlServerStandIn <port> <dataDir>
 */
package sqlserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn implements Runnable
{
    /** Latin1_General_CI_AS: LCID 0x0409, sort id 52. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Pattern PARAMETER = Pattern.compile("@P(\\d+)");

    private final ServerSocket m_server;
    private final File m_dataDir;

    public SqlServerStandIn(int port, File dataDir) throws IOException
    {
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_dataDir = dataDir.getAbsoluteFile();
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    public static void main(String[] args) throws IOException
    {
        SqlServerStandIn server = new SqlServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SQL Server stand-in listening on localhost:" + server.getPort());
        server.run();
    }

    public void run()
    {
        while (true) {
            try {
                Socket socket = m_server.accept();
                Thread session = new Thread(() -> serve(socket));
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection: a request message, then its reply, until the client goes. */
    private void serve(Socket socket)
    {
        Connection db = null;
        Map<Integer, String> prepared = new HashMap<>();
        int packetSize = 4096;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                int[] type = new int[1];
                ByteBuffer msg = readMessage(in, type);
                Tokens reply = new Tokens();
                if (type[0] == 0x10) {
                    packetSize = msg.getInt(8) > 0 ? msg.getInt(8) : packetSize;
                    String database = loginField(msg, 68);
                    // A database name with no H2 file yet opens a new empty database, whereas SQL
                    // Server refuses a login to a database it does not have.
                    db = DriverManager.getConnection("jdbc:h2:" + new File(m_dataDir, database.isEmpty() ? "master" : database)
                            + ";MODE=MSSQLServer", "sa", "");
                    reply.envChange(1, reply.bVarChar(database), reply.bVarChar(""));
                    reply.envChange(7, concat(new byte[] {5}, COLLATION), new byte[] {0});
                    reply.envChange(4, reply.bVarChar(String.valueOf(packetSize)), reply.bVarChar(String.valueOf(packetSize)));
                    Tokens ack = new Tokens();
                    ack.writeBytes(new byte[] {1, 0x71, 0, 0, 1});
                    ack.writeBytes(ack.bVarChar("SQL Server stand-in"));
                    ack.writeBytes(new byte[] {8, 0, 0, 0});
                    reply.token(0xAD, ack.toByteArray());
                    reply.done(0xFD, 0, 0);
                } else if (type[0] == 0x01) {
                    batch(db, text(msg, msg.remaining() / 2), reply);
                } else if (type[0] == 0x03) {
                    rpc(db, msg, prepared, reply);
                } else if (type[0] == 0x06) {
                    reply.done(0xFD, 0x20, 0);
                } else {
                    throw new IOException("Unsupported packet type " + type[0]);
                }
                send(out, reply.toByteArray(), packetSize);
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /** An SQL batch: the SET lines (session options that the stand-in does not keep) are left out. */
    private void batch(Connection db, String sql, Tokens reply)
    {
        StringBuilder statement = new StringBuilder();
        for (String line : sql.split("\r?\n")) {
            if (!line.trim().toUpperCase().startsWith("SET ")) {
                statement.append(line).append('\n');
            }
        }
        String text = statement.toString().trim().replace("@@MAX_PRECISION", "CAST(38 AS TINYINT)");
        try {
            int count = text.isEmpty() ? -1 : execute(db, text, new ArrayList<>(), reply);
            reply.done(0xFD, count < 0 ? 0 : 0x10, count);
        } catch (SQLException e) {
            reply.error(e);
            reply.done(0xFD, 0x02, 0);
        }
    }

    /** An RPC request: one call of a system procedure, by its TDS 8 shortcut number. */
    private void rpc(Connection db, ByteBuffer msg, Map<Integer, String> prepared, Tokens reply)
    {
        try {
            int procId = msg.getShort() == -1 ? msg.getShort() : -1;
            msg.getShort(); // option flags
            List<Object> params = new ArrayList<>();
            while (msg.hasRemaining()) {
                text(msg, msg.get() & 0xFF); // parameter name
                msg.get(); // status
                params.add(readValue(msg));
            }
            Integer handle = null;
            int count = -1;
            if (procId == 10) { // sp_executesql @stmt, @params, values...
                count = execute(db, (String) params.get(0), params.subList(2, params.size()), reply);
            } else if (procId == 11 || procId == 13) { // sp_prepare / sp_prepexec @handle OUTPUT, @params, @stmt, ...
                handle = prepared.size() + 1;
                while (prepared.containsKey(handle)) {
                    handle++;
                }
                prepared.put(handle, (String) params.get(2));
                if (procId == 13) {
                    count = execute(db, (String) params.get(2), params.subList(3, params.size()), reply);
                }
            } else if (procId == 12) { // sp_execute @handle, values...
                String sql = prepared.get(params.get(0));
                if (sql == null) {
                    throw new SQLException("Could not find prepared statement with handle " + params.get(0));
                }
                count = execute(db, sql, params.subList(1, params.size()), reply);
            } else if (procId == 15) { // sp_unprepare @handle
                prepared.remove(params.get(0));
            } else {
                throw new SQLException("Procedure " + procId + " is not supported by the stand-in");
            }
            if (count >= 0) {
                reply.done(0xFF, 0x11, count);
            }
            reply.write(0x79);
            reply.int32(0);
            if (handle != null) {
                Tokens value = new Tokens();
                value.int16(0);
                value.write(0);
                value.writeBytes(new byte[] {1, 0, 0, 0, 0, 0x26, 4, 4});
                value.int32(handle);
                reply.write(0xAC);
                reply.writeBytes(value.toByteArray());
            }
            reply.done(0xFE, 0, 0);
        } catch (SQLException | RuntimeException e) {
            reply.error(e);
            reply.done(0xFE, 0x02, 0);
        }
    }

    /**
     * Runs one statement in H2; jTDS names the parameters @P0, @P1, ..., bound here in the order
     * they stand. Writes the result set, if any, and returns its row count or the update count.
     */
    private static int execute(Connection db, String sql, List<Object> params, Tokens reply) throws SQLException
    {
        List<Object> bound = new ArrayList<>();
        Matcher m = PARAMETER.matcher(sql);
        StringBuffer h2Sql = new StringBuffer();
        while (m.find()) {
            bound.add(params.get(Integer.parseInt(m.group(1))));
            m.appendReplacement(h2Sql, "?");
        }
        m.appendTail(h2Sql);
        try (PreparedStatement ps = db.prepareStatement(h2Sql.toString())) {
            for (int i = 0; i < bound.size(); i++) {
                ps.setObject(i + 1, bound.get(i));
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            try (ResultSet rs = ps.getResultSet()) {
                return writeResultSet(rs, reply);
            }
        }
    }

    /** Whole numbers go as INTN(8), everything else as NTEXT, so texts of any length fit. */
    private static int writeResultSet(ResultSet rs, Tokens reply) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        boolean[] whole = new boolean[n + 1];
        reply.write(0x81);
        reply.int16(n);
        // Every column is described as an 8-byte INTN or as NTEXT, whatever its declared type. SQL
        // Server sends each column's own type, so a date, decimal or nvarchar column reaches jTDS
        // here as NTEXT text and an int column as an 8-byte integer.
        for (int c = 1; c <= n; c++) {
            int type = md.getColumnType(c);
            whole[c] = type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT || type == Types.BIGINT;
            reply.int16(0); // user type
            reply.int16(1); // nullable
            if (whole[c]) {
                reply.writeBytes(new byte[] {0x26, 8});
            } else {
                reply.write(0x63);
                reply.int32(0x7FFFFFFF);
                reply.writeBytes(COLLATION);
                reply.int16(0); // table name
            }
            reply.writeBytes(reply.bVarChar(md.getColumnLabel(c)));
        }
        int rows = 0;
        while (rs.next()) {
            reply.write(0xD1);
            for (int c = 1; c <= n; c++) {
                Object value = whole[c] ? rs.getObject(c) : rs.getString(c);
                if (value == null) {
                    reply.write(0);
                } else if (whole[c]) {
                    reply.write(8);
                    reply.int32((int) ((Number) value).longValue());
                    reply.int32((int) (((Number) value).longValue() >>> 32));
                } else {
                    byte[] data = ((String) value).getBytes(StandardCharsets.UTF_16LE);
                    reply.write(16);
                    reply.writeBytes(new byte[24]); // text pointer and timestamp
                    reply.int32(data.length);
                    reply.writeBytes(data);
                }
            }
            rows++;
        }
        return rows;
    }

    /** A parameter value of the types that jTDS sends: INTN, NVARCHAR, NCHAR and NTEXT. */
    private static Object readValue(ByteBuffer msg)
    {
        int type = msg.get() & 0xFF;
        if (type == 0x26) {
            msg.get();
            int len = msg.get();
            return len == 0 ? null : len == 1 ? (Object) (int) msg.get() : len == 2 ? (Object) (int) msg.getShort()
                    : len == 4 ? (Object) msg.getInt() : (Object) msg.getLong();
        } else if (type == 0xE7 || type == 0xEF) {
            msg.getShort();
            msg.position(msg.position() + 5);
            int len = msg.getShort() & 0xFFFF;
            return len == 0xFFFF ? null : text(msg, len / 2);
        } else if (type == 0x63) {
            msg.getInt();
            msg.position(msg.position() + 5);
            int len = msg.getInt();
            return len < 0 ? null : text(msg, len / 2);
        }
        // Parameters of any other type, such as dates, decimals or binary values, fail the whole
        // call here, while SQL Server accepts them.
        throw new IllegalArgumentException("Unsupported parameter type 0x" + Integer.toHexString(type));
    }

    /** A request: packets of an 8-byte header and data, up to the one marked end of message. */
    private static ByteBuffer readMessage(DataInputStream in, int[] type) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            in.readFully(header);
            type[0] = header[0];
            byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
            in.readFully(body);
            data.writeBytes(body);
        } while ((header[1] & 1) == 0);
        return ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(OutputStream out, byte[] data, int packetSize) throws IOException
    {
        int offset = 0;
        int id = 1;
        do {
            int len = Math.min(packetSize - 8, data.length - offset);
            boolean last = offset + len == data.length;
            out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0});
            out.write(data, offset, len);
            offset += len;
        } while (offset < data.length);
        out.flush();
    }

    /** A LOGIN7 variable field: its offset and length in characters stand at pos. */
    private static String loginField(ByteBuffer msg, int pos)
    {
        ByteBuffer field = msg.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        field.position(msg.getShort(pos) & 0xFFFF);
        return text(field, msg.getShort(pos + 2) & 0xFFFF);
    }

    private static String text(ByteBuffer msg, int chars)
    {
        byte[] b = new byte[chars * 2];
        msg.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A reply in the making: TDS tokens, little-endian. */
    private static class Tokens extends ByteArrayOutputStream
    {
        void int16(int v)
        {
            write(v);
            write(v >> 8);
        }

        void int32(int v)
        {
            int16(v);
            int16(v >> 16);
        }

        byte[] bVarChar(String s)
        {
            return concat(new byte[] {(byte) s.length()}, s.getBytes(StandardCharsets.UTF_16LE));
        }

        void token(int token, byte[] body)
        {
            write(token);
            int16(body.length);
            writeBytes(body);
        }

        void envChange(int type, byte[] newValue, byte[] oldValue)
        {
            token(0xE3, concat(concat(new byte[] {(byte) type}, newValue), oldValue));
        }

        void done(int token, int status, int count)
        {
            write(token);
            int16(status);
            int16(0);
            int32(count);
        }

        void error(Exception e)
        {
            String message = String.valueOf(e.getMessage());
            message = message.substring(0, Math.min(message.length(), 2000));
            Tokens body = new Tokens();
            // Every failure is reported as error number 50000 with severity 16 and the H2 message.
            // SQL Server sends the number of the actual error, so code that tests error numbers
            // sees only 50000 here.
            body.int32(50000);
            body.writeBytes(new byte[] {1, 16});
            body.int16(message.length());
            body.writeBytes(message.getBytes(StandardCharsets.UTF_16LE));
            body.writeBytes(bVarChar("stand-in"));
            body.write(0);
            body.int16(1);
            token(0xAA, body.toByteArray());
        }
    }
}
