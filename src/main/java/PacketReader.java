/*
 * Runs as a background loop that reads framed packets from Flags.input and hands each one to the
 * PacketListener registered for its channel. Each frame starts with three big-endian 4-byte
 * fields, length, command and channel, read through a header buffer sized by Flags.nextLength(),
 * followed by length - 8 payload bytes. Reading stops when Flags.isRunning() turns false, the
 * stream ends, the length is under 8 or an exception is thrown. Afterwards, if Flags.closing is
 * set, the last listener is told to close and the connection is shut, and Flags.finished is then
 * set.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// ================================================================
// THREAD DOC GOI TIN (PACKET READER)
// ================================================================
final class PacketReader implements Runnable {
    public final void run() {
        try {
            while (Flags.isRunning()) {
                InputStream is = Flags.input;
                int headerLen;
                byte[] header = new byte[headerLen = Flags.nextLength()];
                int totalRead = 0;
                // Reads until the buffer is full; a total of -1 means the stream ended before any
                // byte arrived.
                while (totalRead > -1 && totalRead < headerLen) {
                    totalRead += is.read(header, totalRead, headerLen - totalRead);
                }
                Packet packet;
                if (totalRead == -1) {
                    packet = null;
                } else {
                    // Each field is read into the start of the same buffer and decoded from its
                    // first four bytes.
                    int length = readInt(header);
                    int headerRead = 0;
                    while (headerRead > -1 && headerRead < 4) {
                        headerRead += is.read(header, headerRead, headerLen - headerRead);
                    }
                    if (headerRead == -1) {
                        packet = null;
                    } else {
                        int command = readInt(header);
                        int sizeRead = 0;
                        while (sizeRead > -1 && sizeRead < 4) {
                            sizeRead += is.read(header, sizeRead, headerLen - sizeRead);
                        }
                        if (sizeRead == -1) {
                            packet = null;
                        } else {
                            int channel = readInt(header);
                            // The length field counts the command and channel fields, so a length
                            // of 20 leaves 12 payload bytes.
                            int payloadLen = length - 8;
                            if (payloadLen < 0) {
                                packet = null;
                            } else {
                                // Payload is copied through a buffer of at most 4096 bytes, so
                                // larger packets take several reads.
                                int chunkLen = Math.min(payloadLen, 4096);
                                ByteArrayOutputStream payloadOut = new ByteArrayOutputStream(chunkLen);
                                byte[] chunk = new byte[chunkLen];
                                int payloadRead = 0;
                                while (payloadRead > -1 && payloadRead < payloadLen) {
                                    int n = is.read(chunk, 0, Math.min(chunkLen, payloadLen - payloadRead));
                                    if (n > 0) {
                                        payloadOut.write(chunk, 0, n);
                                        payloadRead += n;
                                    } else if (n < 0) {
                                        // het luong du lieu
                                        payloadRead = -1;
                                    }
                                }
                                if (payloadRead == -1) {
                                    packet = null;
                                } else {
                                    Flags.bytesIn += headerLen + payloadLen;
                                    packet = new Packet(command, channel, payloadOut.toByteArray());
                                }
                            }
                        }
                    }
                }
                if (packet == null) {
                    break;
                }
                Integer channel = new Integer(packet.getChannel());
                // The lookup result stays in Flags.listener, so onClose later goes to the listener
                // found for the last packet; packets on channels with no listener are dropped.
                Flags.listener = (PacketListener) Flags.getListeners().get(channel);
                if (Flags.listener != null) {
                    Flags.listener.onPacket(packet);
                    // Polls every 20 ms while Flags.paused is set, holding back the next packet.
                    while (Flags.paused) {
                        Thread.sleep(20);
                    }
                }
            }
        } catch (Exception e) {
        }
        if (Flags.closing) {
            if (Flags.listener != null) {
                Flags.listener.onClose();
            }
            if (Flags.getConnection() != null) {
                Flags.closeConnection();
            }
        }
        Flags.finished = true;
    }

    /**
     * Doc 4 byte lam int big-endian
     */
    private static int readInt(byte[] b) {
        // Example: bytes 00 00 01 02 give (1 << 8) | 2 = 258.
        int r = 0;
        for (int i = 0; i < 4; i++) {
            r = (r << 8) | (b[i] & 0xFF);
        }
        return r;
    }
}
