// Stand-in for the Flutter embedding's StandardMessageCodec (the embedding is not served here). It carries the
// value types the engine's codec carries (null, Boolean, Integer, Long, Double, String, byte[], int[], long[],
// double[], List, Map) and refuses any other value, as the engine does.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /**
     * These are tags of this stub's own layout: its bytes do not match the engine codec's, so a
     * message cannot pass between the two.
     */
    private static final String TYPES = "NTFILDSBijdlm";

    @Override
    public ByteBuffer encodeMessage(Object message) {
        // The engine's codec gives null for a null message; this one still writes a one-byte
        // message for it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out, message);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        byte[] data = new byte[message.remaining()];
        message.get(data);
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data))) {
            // Unlike the engine's codec, leftover bytes after the value are not reported as a
            // corrupted message.
            return read(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Message corrupted", e);
        }
    }

    /** The value as the other side of the channel receives it. */
    public Object copy(Object value) {
        return decodeMessage(encodeMessage(value));
    }

    private void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 'T' : 'F');
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte('I');
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte('L');
            out.writeLong((Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            out.writeByte('D');
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte('S');
            // writeUTF holds at most 65535 encoded bytes, so a longer string fails here with
            // IllegalStateException; the engine's codec carries it.
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            byte[] array = (byte[]) value;
            out.writeByte('B');
            out.writeInt(array.length);
            out.write(array);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            out.writeByte('i');
            out.writeInt(array.length);
            for (int item : array) out.writeInt(item);
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            out.writeByte('j');
            out.writeInt(array.length);
            for (long item : array) out.writeLong(item);
        } else if (value instanceof double[]) {
            double[] array = (double[]) value;
            out.writeByte('d');
            out.writeInt(array.length);
            for (double item : array) out.writeDouble(item);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte('l');
            out.writeInt(list.size());
            for (Object item : list) write(out, item);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte('m');
            out.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // The engine's codec also carries BigInteger; this one refuses it.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private Object read(DataInputStream in) throws IOException {
        char type = (char) in.readByte();
        switch (TYPES.indexOf(type)) {
            case 0: return null;
            case 1: return true;
            case 2: return false;
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readDouble();
            case 6: return in.readUTF();
            case 7: {
                byte[] array = new byte[in.readInt()];
                in.readFully(array);
                return array;
            }
            case 8: {
                int[] array = new int[in.readInt()];
                for (int i = 0; i < array.length; i++) array[i] = in.readInt();
                return array;
            }
            case 9: {
                long[] array = new long[in.readInt()];
                for (int i = 0; i < array.length; i++) array[i] = in.readLong();
                return array;
            }
            case 10: {
                double[] array = new double[in.readInt()];
                for (int i = 0; i < array.length; i++) array[i] = in.readDouble();
                return array;
            }
            case 11: {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(read(in));
                return list;
            }
            case 12: {
                int size = in.readInt();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) map.put(read(in), read(in));
                return map;
            }
            default: throw new IllegalArgumentException("Message corrupted");
        }
    }
}
