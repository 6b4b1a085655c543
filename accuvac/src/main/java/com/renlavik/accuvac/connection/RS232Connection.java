/*
 * Talks to a device over a serial port through gnu.io. A static registry keeps one connection
 * object per serial port name, and open claims a port at a chosen baud. write wraps each payload
 * in a frame with an XOR checksum, and readPackage parses the reply one byte at a time. The usual
 * order is getConnectionList, then open, then helpers such as readValue or sendCommand (each calls
 * write and then read or readAck), then close. Each reply refills the shared byteList field, which
 * the string helpers turn into signed numbers, scaled temperatures or reordered six-character
 * text.
 */
package com.renlavik.accuvac.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Until open is called, serialPort, in and out are null, and they are null again after close.
 * While they are null, write reports ERROR_RS232_WRITE_FATAL and read or readAck report
 * ERROR_RS232_READ_FATAL, through their caught NullPointerException.
 */
public class RS232Connection {

    private static final Logger log = Logger.getLogger(RS232Connection.class.getName());
    /**
     * Registry keyed by port name and shared by all callers. Only getConnectionList changes it.
     * Because entries are reused, a port opened through one returned object stays open in the
     * object that later calls return.
     */
    private static HashMap<String, RS232Connection> connectionList = new HashMap<String, RS232Connection>();
    private CommPortIdentifier comPortId;
    /**
     * Frame delimiters: write puts STX first and ETX last. readPackage demands STX as the first
     * reply byte but never checks the value of the final byte.
     */
    private static final int STX = 0xFE;
    private static final int ETX = 0xFD;
    private static final int ENQ = 0x05;
    /**
     * ASCII codes. W and R are the only read/write markers readPackage accepts. These letters,
     * together with the digits and punctuation below, form the whitelist for the second command
     * byte of a reply.
     */
    private static final int W = 0x57;
    private static final int R = 0x52;
    private static final int A = 0x41;
    private static final int a = 0x61;
    private static final int B = 0x42;
    private static final int C = 0x43;
    private static final int D = 0x44;
    private static final int E = 0x45;
    private static final int F = 0x46;
    private static final int G = 0x47;
    private static final int H = 0x48;
    private static final int I = 0x49;
    private static final int K = 0x4B;
    private static final int M = 0x4D;
    private static final int N = 0x4E;
    private static final int O = 0x4F;
    private static final int P = 0x50;
    private static final int S = 0x53;
    private static final int T = 0x54;
    private static final int U = 0x55;
    private static final int V = 0x56;
    private static final int X = 0x58;
    private static final int Z = 0x5A;
    private static final int dPOINT = 0x3A;
    private static final int SEMICOLON = 0x3B;
    private static final int AT = 0x40;
    private static final int SMALLER = 0x3C;
    private static final int EQUAL = 0x3D;
    private static final int PLUS = 0x2B;
    private static final int MINUS = 0x2D;
    /**
     * ACK and NAK are the characters '>' and '?'.
     */
    private static final int ZERO = 0x30;
    private static final int ONE = 0x31;
    private static final int TWO = 0x32;
    private static final int THREE = 0x33;
    private static final int FOUR = 0x34;
    private static final int FIVE = 0x35;
    private static final int SIX = 0x36;
    private static final int SEVEN = 0x37;
    private static final int EIGHT = 0x38;
    private static final int NINE = 0x39;
    private static final int ACK = 0x3E;
    private static final int NAK = 0x3F;
    private static final int BLANK = 0x20;
    /**
     * Receive timeout in milliseconds, set by open, write, read and readCRCAppFlash. readAck uses
     * the value its caller passes instead.
     */
    private static final int TIMEOUT = 500;
    private SerialPort serialPort = null;
    private OutputStream out = null;
    private InputStream in = null;
    /**
     * Holds the sign and value bytes of the last frame read. readPackage assigns a new list on
     * each call instead of clearing the old one, so a list already returned by read keeps its
     * contents after the next read.
     */
    private ArrayList<Byte> byteList = null;

    /**
     * Binds to a port identifier without opening it. getConnectionList creates its registry
     * entries this way.
     */
    public RS232Connection(CommPortIdentifier cpi) {
        this.comPortId = cpi;
    }

    /**
     * Leaves comPortId null, so open throws NullPointerException on such an instance, and so does
     * close when it reaches its log line.
     */
    public RS232Connection() {
    }

    /**
     * Claims the port under the owner name "ConfigTool", waiting up to 2000 ms for another owner
     * to let go. It then sets 8 data bits, 1 stop bit, no parity and the TIMEOUT receive timeout,
     * and fetches both streams. PortInUseException reaches the caller unchanged. Parameter or
     * stream failures are logged and rethrown with reason ERROR_RS232_CREATE_STREAMS. If such a
     * failure comes after the port was claimed, serialPort stays set, so close is still needed to
     * release the port.
     */
    public void open(int baud) throws ConnectionException, PortInUseException {
        try {
            this.serialPort = (SerialPort) comPortId.open("ConfigTool", 2000);
            serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.enableReceiveTimeout(TIMEOUT);
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
        } catch (UnsupportedCommOperationException | IOException e) {
            log.log(Level.WARNING, "Can not create input or output stream to RS232 device. ", e);
            throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_CREATE_STREAMS, e);
        }
    }

    /**
     * Reads and discards the bytes already waiting, 64 at a time, so leftovers from an earlier
     * exchange are not taken by readPackage as the start of the next reply. An IOException is only
     * logged; the declared ConnectionException is never thrown here.
     */
    public void clearInputBuffer() throws ConnectionException {
        byte[] buffer = new byte[64];

        try {
            while (in.available() > 0) {
                in.read(buffer);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Can not clear inputStream", e);
        }
    }

    /**
     * Sends the ENQ byte by itself, with no frame, length or checksum.
     */
    public void Enq() throws ConnectionException, IOException, UnsupportedCommOperationException {
        out.write(ENQ);
    }

    /**
     * Builds one frame: STX, 0xFA, 0x7F, a length byte, the payload, the XOR checksum and ETX. It
     * sends exactly those bytes.
     */
    public void write(byte[] data) throws ConnectionException {
        ByteBuffer bb = ByteBuffer.wrap(data);
        byte[] sendBuffer = new byte[132];
        byte[] sendBufferOut = new byte[140];
        try {
            int size = 0;
            // Only the first 132 payload bytes are framed; any bytes beyond them are not sent. At
            // 132 the frame is 138 bytes, which fits the 140-byte output buffer.
            if (bb.remaining() > 132) {
                size = 132;
            } else {
                size = bb.remaining();
            }
            bb.get(sendBuffer, 0, size);
            // The length byte counts the whole frame. For a 3-byte payload it is 2 + 4 + 3 = 9,
            // and after the payload, checksum and ETX are written, pos is also 9. The largest
            // value, 138, wraps to a negative Java byte in the cast, but the same bits go on the
            // wire.
            int length = 2 + 4 + size;
            // frame: STX, 0xFA, 0x7F, length, payload, CRC, ETX
            sendBufferOut[0] = (byte) STX;
            sendBufferOut[1] = (byte) 0xFA;
            sendBufferOut[2] = 0x7F;
            sendBufferOut[3] = (byte) length;
            int pos = 4;
            for (int i = 0; i < size; i++) {
                sendBufferOut[pos++] = sendBuffer[i];
            }
            // The checksum runs over the whole 132-byte buffer. The unused tail is zero and XOR
            // with zero changes nothing, so the result equals the XOR of the payload alone. The
            // byte cast keeps the low 8 bits of the sign-extended int.
            sendBufferOut[pos++] = (byte) this.getCRC(sendBuffer);
            sendBufferOut[pos++] = (byte) ETX;

            // Only the frame itself is sent, without the unused rest of the buffer.
            out.write(sendBufferOut, 0, pos);
            // A failure to set the timeout is only printed. An I/O error, or a null out or
            // serialPort on an unopened instance, becomes ERROR_RS232_WRITE_FATAL.
            serialPort.enableReceiveTimeout(RS232Connection.TIMEOUT);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_WRITE_FATAL, e);
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * XORs each byte after it is sign-extended to int. The int result can therefore be negative,
     * for example -1 for the single byte 0xFF. Callers use only its low 8 bits, write through the
     * byte cast and readPackage through the mask.
     */
    public int getCRC(byte[] buffer) {
        int crc = 0;
        for (int i = 0; i < buffer.length; i++) {
            crc ^= buffer[i];
        }
        return crc;
    }

    /**
     * One step of the same XOR. readPackage folds in each checked reply byte with it while
     * reading.
     */
    public int getCRC(int crc, byte data) {
        return crc ^ data;
    }

    /**
     * Sets the standard timeout and parses one reply frame. It returns the byteList field, not the
     * buffer bb, and it ignores the ack flag, so a NAK reply yields an empty list. I/O,
     * timeout-setting or null-port failures become ERROR_RS232_READ_FATAL without the cause
     * attached; ConnectionExceptions from readPackage pass through unchanged.
     */
    public ArrayList<Byte> read() throws ConnectionException {
        ByteBuffer bb = ByteBuffer.allocate(5120);
        try {
            serialPort.enableReceiveTimeout(TIMEOUT);
            this.readPackage(bb);
        } catch (IOException | UnsupportedCommOperationException | NullPointerException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_FATAL);
        }
        return byteList;
    }

    /**
     * Like read, but with the caller's receive timeout, and it returns the flag from readPackage:
     * false when the reply's command byte is NAK, true otherwise. byteList is refilled either way.
     */
    public boolean readAck(int timeout) throws ConnectionException {
        ByteBuffer bb = ByteBuffer.allocate(5120);
        boolean acknowledged = false;
        try {
            serialPort.enableReceiveTimeout(timeout);
            acknowledged = this.readPackage(bb);
        } catch (IOException | UnsupportedCommOperationException | NullPointerException e) {
            e.printStackTrace();
            throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_FATAL);
        }
        return acknowledged;
    }

    // Reads one frame: STX, 0x7F, 0x00, length, R/W, command, command2, [sign, values], CRC, ETX.
    // Returns false if the device answered with NAK.
    private boolean readPackage(ByteBuffer bb) throws ConnectionException, IOException, UnsupportedCommOperationException {
        // ack is cleared only by a NAK command byte. ende skips the sign and value section, and
        // crc accumulates every byte from rw through the last value byte.
        boolean ack = true;
        byteList = new ArrayList<Byte>();
        int crc = 0;
        boolean ende = false;


        // Each read returns a value from 0 to 255, or -1 when nothing arrived. Every -1 is turned
        // into ERROR_RS232_READ_TIMEOUT.
        int start = in.read();
        switch (start) {
            case -1:
                log.log(Level.WARNING, "Timeout on start");
                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
            case STX:
                // The header must be exactly STX, 0x7F, 0x00. Any other byte there ends parsing
                // with ERROR_RS232_READ_UNKNOWNCHARACTER, and header bytes are not part of the
                // checksum.
                int eadr = in.read();
                switch (eadr) {
                    case -1:
                        log.log(Level.WARNING, "Timeout on eadr");
                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                    case 0x7F:
                        int sadr = in.read();
                        switch (sadr) {
                            case -1:
                                log.log(Level.WARNING, "Timeout on sadr");
                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                            case 0x00:
                                // Only lengths 0 through 0x28 (40) are accepted. The value is used
                                // later to count the value bytes.
                                int len = in.read();
                                switch (len) {
                                    case -1:
                                        log.log(Level.WARNING, "Timeout on length");
                                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                    case 0x00:
                                    case 0x01:
                                    case 0x02:
                                    case 0x03:
                                    case 0x04:
                                    case 0x05:
                                    case 0x06:
                                    case 0x07:
                                    case 0x08:
                                    case 0x09:
                                    case 0x0A:
                                    case 0x0B:
                                    case 0x0C:
                                    case 0x0D:
                                    case 0x0E:
                                    case 0x0F:
                                    case 0x10:
                                    case 0x11:
                                    case 0x12:
                                    case 0x13:
                                    case 0x14:
                                    case 0x15:
                                    case 0x16:
                                    case 0x17:
                                    case 0x18:
                                    case 0x19:
                                    case 0x1A:
                                    case 0x1B:
                                    case 0x1C:
                                    case 0x1D:
                                    case 0x1E:
                                    case 0x1F:
                                    case 0x20:
                                    case 0x21:
                                    case 0x22:
                                    case 0x23:
                                    case 0x24:
                                    case 0x25:
                                    case 0x26:
                                    case 0x27:
                                    case 0x28:
                                        // The read/write marker must be W or R. It is the first
                                        // byte folded into the checksum and stored in bb.
                                        int rw = in.read();
                                        switch (rw) {
                                            case -1:
                                                log.log(Level.WARNING, "Timeout on character rw");
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                            case W:
                                                crc = getCRC(crc, (byte) W);
                                                bb.put((byte) W);
                                                break;
                                            case R:
                                                crc = getCRC(crc, (byte) R);
                                                bb.put((byte) R);
                                                break;
                                            default:
                                                log.log(Level.WARNING, "Unknown Character RW: " + rw);
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                                        }
                                        // The first command byte may be any value. A NAK here
                                        // makes the method return false instead of true, as long
                                        // as the checksum still matches.
                                        int command = in.read();
                                        switch (command) {
                                            case -1:
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                            case NAK:
                                                ack = false;
                                                crc = getCRC(crc, (byte) command);
                                                bb.put((byte) command);
                                                break;
                                            default:
                                                crc = getCRC(crc, (byte) command);
                                                bb.put((byte) command);
                                                break;
                                        }
                                        // The second command byte must come from the whitelist of
                                        // digits, capital letters, 'a', blank and a few
                                        // punctuation marks; anything else is rejected without a
                                        // log entry. It is added to the checksum only after
                                        // passing the check.
                                        int command2 = in.read();
                                        switch (command2) {
                                            case -1:
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                            case ACK:
                                                break;
                                            case NAK:
                                                break;
                                            case ZERO:
                                                break;
                                            case ONE:
                                                break;
                                            case TWO:
                                                break;
                                            case THREE:
                                                break;
                                            case FOUR:
                                                break;
                                            case FIVE:
                                                break;
                                            case SIX:
                                                break;
                                            case SEVEN:
                                                break;
                                            case EIGHT:
                                                break;
                                            case NINE:
                                                break;
                                            case dPOINT:
                                                break;
                                            case SEMICOLON:
                                                break;
                                            case BLANK:
                                                break;
                                            case SMALLER:
                                                break;
                                            case EQUAL:
                                                break;
                                            case AT:
                                                break;
                                            case A:
                                                break;
                                            case a:
                                                break;
                                            case B:
                                                break;
                                            case C:
                                                break;
                                            case D:
                                                break;
                                            case E:
                                                break;
                                            case F:
                                                break;
                                            case G:
                                                break;
                                            case H:
                                                break;
                                            case I:
                                                break;
                                            case K:
                                                break;
                                            case M:
                                                break;
                                            case N:
                                                break;
                                            case O:
                                                break;
                                            case P:
                                                break;
                                            case R:
                                                break;
                                            case S:
                                                break;
                                            case T:
                                                break;
                                            case U:
                                                break;
                                            case V:
                                                break;
                                            case X:
                                                break;
                                            case Z:
                                                break;
                                            default:
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                                        }
                                        crc = getCRC(crc, (byte) command2);
                                        bb.put((byte) command2);
                                        // When the first command byte is ACK or NAK, the reply
                                        // carries no sign or values, and the next byte read is the
                                        // checksum.
                                        if (command == ACK || command == NAK) {
                                            ende = true;
                                        }
                                        if (!ende) {
                                            // A blank sign counts toward the checksum but is not
                                            // stored in byteList. A '+' or '-' is stored as
                                            // byteList's first element, which getString then reads
                                            // as the sign.
                                            int vorz = in.read();
                                            switch (vorz) {
                                                case -1:
                                                    throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                                case BLANK:
                                                    crc = getCRC(crc, (byte) BLANK);
                                                    bb.put((byte) BLANK);
                                                    break;
                                                case PLUS:
                                                    crc = getCRC(crc, (byte) PLUS);
                                                    bb.put((byte) PLUS);
                                                    byteList.add((byte) PLUS);
                                                    break;
                                                case MINUS:
                                                    crc = getCRC(crc, (byte) MINUS);
                                                    bb.put((byte) MINUS);
                                                    byteList.add((byte) MINUS);
                                                    break;
                                                default:
                                                    log.log(Level.WARNING, "Unknown Character Sign: " + vorz);
                                                    throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                                            }
                                            // Value count is len - 10. For len 0x10 (16), six
                                            // value bytes are read.
                                            int rem = len - 4 - 4 - 2;
                                            while (true) {
                                                int value = in.read();
                                                switch (value) {
                                                    case -1:
                                                        log.log(Level.WARNING, "Timeout on ende");
                                                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                                    default:
                                                        crc = getCRC(crc, (byte) value);
                                                        bb.put((byte) value);
                                                        byteList.add((byte) value);
                                                        break;
                                                }
                                                // The byte is read before the count is checked, so
                                                // at least one value byte is always consumed. With
                                                // len 10 or less, rem starts at zero or below and
                                                // exactly one byte is read.
                                                if (--rem <= 0) {
                                                    break;
                                                }
                                            }
                                        }

                                        // The checksum byte itself is not folded into crc. The
                                        // closing byte is read only so the frame is fully
                                        // consumed.
                                        int crc2 = in.read();
                                        switch (crc2) {
                                            case -1:
                                                log.log(Level.WARNING, "Timeout on crc2");
                                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                            default:
                                                int end = in.read();
                                                switch (end) {
                                                    case -1:
                                                        log.log(Level.WARNING, "Timeout on end");
                                                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                                    default:
                                                        // Masking crc to 8 bits undoes the sign extension
                                                        // from getCRC, so it can be compared with the
                                                        // unsigned value read. A mismatch is reported with
                                                        // the timeout reason, not a separate one.
                                                        if (crc2 == (crc & 0xFF)) {
                                                            return ack;
                                                        }
                                                        log.log(Level.WARNING, "CRC not equal");
                                                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_TIMEOUT);
                                                }
                                        }
                                    // Every path in the accepted-length branch returns or throws,
                                    // so control never falls through into this default. The same
                                    // holds for the outer defaults below.
                                    default:
                                        log.log(Level.WARNING, "Unknown Character Length: " + len);
                                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                                }
                            default:
                                log.log(Level.WARNING, "Unknown Character Sadr: " + sadr);
                                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                        }
                    default:
                        log.log(Level.WARNING, "Unknown Character Eadr: " + eadr);
                        throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
                }
            default:
                log.log(Level.WARNING, "Unknown Character Start: " + start);
                throw new ConnectionException(ConnectionErrorReason.ERROR_RS232_READ_UNKNOWNCHARACTER);
        }
    }

    /**
     * Lists the serial ports the library currently reports, adds a registry entry for each name
     * not yet known, and drops the entries whose names are gone. It returns a fresh list of the
     * registry's values, so callers may change that list without touching the registry.
     */
    public static Collection<RS232Connection> getConnectionList() {
        List<RS232Connection> ret = new ArrayList<RS232Connection>();
        Collection<String> nameList = new ArrayList<String>();
        Enumeration<?> en = CommPortIdentifier.getPortIdentifiers();
        while (en.hasMoreElements()) {
            CommPortIdentifier cpi = (CommPortIdentifier) en.nextElement();
            if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                nameList.add(cpi.getName());
                if (!connectionList.containsKey(cpi.getName())) {
                    connectionList.put(cpi.getName(), new RS232Connection(cpi));
                }
            }
        }

        // Entries are removed through the iterator, not through the map, so the loop over the key
        // set can keep going. Each dropped connection is closed after it leaves the map.
        Iterator<String> keyIterator = connectionList.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if (!nameList.contains(key)) {
                RS232Connection con = connectionList.get(key);
                keyIterator.remove();
                con.close();
            }
        }

        ret.addAll(connectionList.values());

        return ret;
    }

    /**
     * Closes the streams first, then the port; what was never opened is skipped. If one close
     * throws, the later steps are skipped and the fields after it keep their values.
     */
    public void close() {
        try {
            if (this.out != null) {
                this.out.close();
            }
            this.out = null;
            if (this.in != null) {
                this.in.close();
            }
            this.in = null;
            if (this.serialPort != null) {
                this.serialPort.disableReceiveTimeout();
                this.serialPort.close();
            }
            this.serialPort = null;
            // Also reached when nothing was open, so calling close a second time skips every
            // release step and still logs success.
            log.log(Level.INFO, "Close Port:" + comPortId.getName() + "  was successful!");
        } catch (IOException e) {
            log.log(Level.WARNING, "Can not close input, output or RS232 device. ", e);
        }
    }

    /**
     * Turns reply bytes into text, one char per byte. A leading '-' is kept, a leading '+' is
     * dropped, and any other first byte counts as a digit. Examples: [+,0,1,2] gives "012",
     * [-,0,5] gives "-05", and an empty list gives "".
     */
    public String getString(ArrayList<Byte> array) {
        String str = "";

        if (array.size() > 0) {
            int initial = 1;

            // The Byte element is unboxed and compared with the int code, which matches for these
            // ASCII values.
            if (array.get(0) == MINUS) {
                str += "-";
            } else if (array.get(0) == PLUS) {
                // a plus sign is skipped
            } else {
                initial = 0;
            }

            StringBuilder sb = new StringBuilder();

            for (int i = initial; i < array.size(); i++) {
                sb.append((char) array.get(i).byteValue());
            }
            return str + sb.toString();
        }
        return "";
    }

    /**
     * Maps each hex digit, in either case, to its ASCII code, with letters becoming their capital
     * form. For example "1a" becomes {0x31, 0x41}. Any other character leaves its byte at zero.
     */
    public byte[] getByteArrayOfAsciiString(String ascii) {
        byte[] bytes = new byte[ascii.length()];

        for (int i = 0; i < bytes.length; i++) {
            switch (ascii.charAt(i)) {
                case '0':
                    bytes[i] = ZERO;
                    break;
                case '1':
                    bytes[i] = ONE;
                    break;
                case '2':
                    bytes[i] = TWO;
                    break;
                case '3':
                    bytes[i] = THREE;
                    break;
                case '4':
                    bytes[i] = FOUR;
                    break;
                case '5':
                    bytes[i] = FIVE;
                    break;
                case '6':
                    bytes[i] = SIX;
                    break;
                case '7':
                    bytes[i] = SEVEN;
                    break;
                case '8':
                    bytes[i] = EIGHT;
                    break;
                case '9':
                    bytes[i] = NINE;
                    break;
                case 'a':
                case 'A':
                    bytes[i] = A;
                    break;
                case 'b':
                case 'B':
                    bytes[i] = B;
                    break;
                case 'c':
                case 'C':
                    bytes[i] = C;
                    break;
                case 'd':
                case 'D':
                    bytes[i] = D;
                    break;
                case 'e':
                case 'E':
                    bytes[i] = E;
                    break;
                case 'f':
                case 'F':
                    bytes[i] = F;
                    break;
            }
        }
        return bytes;
    }

    /**
     * Sends the request, reads the reply and divides the number by ten, then optionally strips
     * leading zeros and appends unit. For example a reply of "+0235" gives "0235", then 23.5, then
     * "23.5" followed by unit. A NAK reply gives an empty string, and Double.parseDouble throws
     * NumberFormatException on it.
     */
    public String readValueTemp(byte[] bytes, String unit, boolean remZeros) throws ConnectionException {
        write(bytes);
        ArrayList<Byte> list = read();
        String temp = getString(list);
        String newTemp = formatTemperature(temp);
        if (remZeros) {
            return removeLeadingZeros(newTemp) + unit;
        } else {
            return newTemp + unit;
        }
    }

    /**
     * Sends the request and reorders the six reply characters with getDate.
     */
    public String readValueDate(byte[] bytes) throws ConnectionException {
        write(bytes);
        ArrayList<Byte> list = read();
        String dateString = getString(list);
        return getDate(dateString);
    }

    /**
     * Moves characters 2 and 3 to the front, then 4 and 5, then 0 and 1, with a slash after each
     * of the first two pairs. For example "112233" becomes "22/33/11". Input shorter than six
     * characters throws StringIndexOutOfBoundsException.
     */
    public String getDate(String date) {
        String month = String.valueOf(date.charAt(2)) + String.valueOf(date.charAt(3)) + "/";
        String day = String.valueOf(date.charAt(4)) + String.valueOf(date.charAt(5)) + "/";
        String year = String.valueOf(date.charAt(0)) + String.valueOf(date.charAt(1)) + "";
        return month + day + year;
    }

    /**
     * Same as readValueTemp without the scaling. For example, a reply of "+0042" with remZeros set
     * gives "42" followed by unit.
     */
    public String readValue(byte[] bytes, String unit, boolean remZeros) throws ConnectionException {
        write(bytes);
        ArrayList<Byte> list = read();
        String str = getString(list);
        if (remZeros) {
            return removeLeadingZeros(str) + unit;
        } else {
            return str + unit;
        }
    }

    /**
     * Sends the request, sets the standard timeout and returns the reply text as getString builds
     * it. A failure to set the timeout is only printed.
     */
    public String readCRCAppFlash(byte[] bytes) throws ConnectionException {
        write(bytes);
        try {
            serialPort.enableReceiveTimeout(TIMEOUT);
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        }
        return getString(read());
    }

    /**
     * Sends nothing and only waits for a frame the device sends on its own. The ack flag is
     * dropped, and the text comes from the byteList that readAck refilled, so an ACK or NAK frame
     * yields "".
     */
    public String readValueWithoutCommand() throws ConnectionException {
        // readAck waits with the 9000 ms timeout, where read would set TIMEOUT again.
        readAck(9000);
        return getString(byteList);
    }

    /**
     * Sends a request and reports whether the reply's first command byte was anything other than
     * NAK. Timeouts, bad characters and checksum mismatches throw instead of returning false.
     */
    public boolean sendCommand(byte[] bytes, int timeout) throws ConnectionException {
        write(bytes);
        return readAck(timeout);
    }

    /**
     * Parses the text as a double and divides it by ten. For example "-0050" gives -5.0, which is
     * returned as "-5.0". Text that is not a number throws NumberFormatException.
     */
    public String formatTemperature(String temp) {
        double newTemp = Double.parseDouble(temp);
        newTemp /= 10;

        return String.valueOf(newTemp);
    }

    /**
     * Text beginning "0." is returned untouched, so output such as "0.5" from formatTemperature
     * survives. Other text is trimmed and stripped of leading '0' characters, and if nothing is
     * left the result is "0". For example " 0042" becomes "42", and "0000" becomes "0".
     */
    public String removeLeadingZeros(String str) {
        //preserve numbers like 0.1
        if (str.startsWith("0.")) {
            return str;
        }

        String result = str.trim();

        //remove leading zeros
        while (result.length() > 0 && result.charAt(0) == '0') {
            result = result.substring(1);
        }

        //don't leave empty
        if (result.length() == 0) {
            result = "0";
        }

        return result;
    }

    /**
     * Maps only the digits 0 to 9 to their ASCII codes. For example "1231" becomes {0x31, 0x32,
     * 0x33, 0x31}. Any other character leaves its byte at zero.
     */
    public byte[] getDateByte(String date) {
        byte[] bytes = new byte[date.length()];

        for (int i = 0; i < bytes.length; i++) {
            switch (date.charAt(i)) {
                case '0':
                    bytes[i] = ZERO;
                    break;
                case '1':
                    bytes[i] = ONE;
                    break;
                case '2':
                    bytes[i] = TWO;
                    break;
                case '3':
                    bytes[i] = THREE;
                    break;
                case '4':
                    bytes[i] = FOUR;
                    break;
                case '5':
                    bytes[i] = FIVE;
                    break;
                case '6':
                    bytes[i] = SIX;
                    break;
                case '7':
                    bytes[i] = SEVEN;
                    break;
                case '8':
                    bytes[i] = EIGHT;
                    break;
                case '9':
                    bytes[i] = NINE;
                    break;
            }
        }
        return bytes;
    }
}
