/*
 * Reads and writes little-endian integers and length-prefixed UTF-8 strings on byte streams, and
 * also holds a date formatter and a small sine table. Integers go low byte first, so each write
 * method produces what the matching read method expects. Strings carry a one-byte length
 * (readString and writeString) or a two-byte length (readLongString and writeLongString) before
 * their bytes. Encoding uses the platform's UTF-8 charset, while decoding goes through a
 * hand-written decoder, and the integer readers rethrow IOException through sneakyThrow so their
 * signatures need not declare it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public final class DataIO
{
    // sine of 0..90 degrees, scaled by 1000
    private static int[] sineTable =
    {
        0,17,34,52,69,87,104,121,139,156,173,190,207,224,241,258,275,
        292,309,325,342,358,374,390,406,422,438,453,469,484,500,515,
        529,544,559,573,587,601,615,629,642,656,669,681,694,707,719,
        731,743,754,766,777,788,798,809,819,829,838,848,857,866,874,
        882,891,898,906,913,920,927,933,939,945,951,956,961,965,970,
        974,978,981,984,987,990,992,994,996,997,998,999,999,1000
    };

    /**
     * Returns the next byte as 0..255; end of stream raises an IOException that leaves through
     * sneakyThrow without being declared.
     */
    public static int readByte(InputStream is)
    {
        try {
            int ch1 = is.read();
            if (ch1 == -1) throw new IOException("read1 error");

            return ch1;
        } catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * Combines two bytes low byte first, so 0x34 then 0x12 give 0x1234, which is 4660; the result
     * is unsigned, 0..65535.
     */
    public static int readShort(InputStream is)
    {
        try {
            int ch1 = is.read();
            int ch2 = is.read();
            if (ch2 == -1) throw new IOException("read2 error");

            return (ch1 & 0xFF) | ((ch2 & 0xFF) << 8);
        } catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * Four bytes, low byte first; the last byte lands in bits 24-31, so a last byte of 0x80 or
     * more gives a negative int.
     */
    public static int readInt(InputStream is)
    {
        try {
            int ch1 = is.read();
            int ch2 = is.read();
            int ch3 = is.read();
            int ch4 = is.read();
            if (ch4 == -1) throw new IOException("read4 error");

            return (ch1 & 0xFF) | ((ch2 & 0xFF) << 8) | ((ch3 & 0xFF) << 16) | ((ch4 & 0xFF) << 24);
        } catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * A length byte of 0 returns an empty string without reading further; otherwise up to 255 data
     * bytes follow.
     */
    public static String readString(InputStream is) throws IOException {
        int size = is.read();
        if ((size &= 0xff) == 0) return new String();
        
        byte[] data = new byte[size];
        
        if (is.read(data) != data.length) {
            throw new IOException("readString1 error");
        }
        
        return decodeUtf8(data);
    }
    
    public static String readLongString(InputStream is)
            throws IOException {
        // The two-byte prefix, read low byte first, allows up to 65535 bytes, the order
        // writeLongString writes.
        int length = readShort(is);
        if (length == 0) return new String();
        
        byte[] data = new byte[length];
        
        if (is.read(data) != data.length) {
            throw new IOException("readString2 error");
        }
        
        return decodeUtf8(data);
    }
    
    /**
     * A length of 0 returns an empty array without reading from the stream.
     */
    public static byte[] readBytes(InputStream is, int length)
            throws IOException
    {
        byte[] data = new byte[length];
        
        for (int i = 0; i < length; ) {
            // Reads until length bytes are filled; a stream that ends first is an error.
            int read = is.read(data, i, length - i);
            if (read == -1) {
                throw new IOException("readBytes error");
            }
            i += read;
        }
        
        return data;
    }

    /**
     * OutputStream.write keeps only the low eight bits; the mask states that explicitly.
     */
    public static void writeByte(OutputStream os, int value) throws IOException {
        os.write(value & 0xFF);
    }
    
    /**
     * A value of 300 goes out as 0x2C then 0x01, the order readShort expects.
     */
    public static void writeShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xFF);
        os.write((value >> 8) & 0xFF);
    }
    
    public static void writeInt(OutputStream os, int value) throws IOException {
        os.write(value & 0xFF);
        os.write((value >> 8) & 0xFF);
        os.write((value >> 16) & 0xFF);
        // The unsigned shift leaves only the top byte in 0..255, so no mask is needed.
        os.write(value >>> 24);
    }
    
    public static void writeString(OutputStream os, String value) throws IOException {
        byte[] data = value.getBytes("UTF-8");
        
        // The length goes out as a single byte, the prefix readString reads back.
        os.write(data.length);
        os.write(data);
    }
    
    public static void writeLongString(OutputStream os, String value) throws IOException {
        byte[] data = value.getBytes("UTF-8");
        
        // Writes the low byte of the length, then bits 8-15, matching readShort.
        os.write(data.length);
        os.write(data.length >> 8);
        os.write(data);
    }
    
    /**
     * Takes seconds since the epoch and renders them in the default time zone as day.month.year
     * hour:minute; month, hour and minute are padded to two digits, the day is not.
     */
    public static String formatDate(final int date) {
        final Calendar calendar = Calendar.getInstance();
        // Widening to long before multiplying by 1000 keeps large second counts from overflowing
        // int.
        calendar.setTime(new Date(((long) date) * 1000));
        return calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR) + " " + (calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) + ":" + (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
    }
    
    /**
     * Handles one-, two- and three-byte sequences; each char uses at least one byte, so a char
     * array as long as the input always suffices, and charOff gives the real length.
     */
    private static String decodeUtf8(byte[] buffer) throws IOException
    {
        char[] charBuffer = new char[buffer.length];
        int charOff = 0;
        for (int offset = 0; offset < buffer.length;) {
            int charByte = buffer[offset++];
            charByte &= 0xFF;
            // True when the top two bits are set, that is for bytes 0xC0 and up, which start a
            // multi-byte sequence; lower bytes pass through as single chars.
            if ((charByte | 0xC0) == charByte) {
                int secondByte = buffer[(offset++)] & 0xFF;
                // A continuation byte of 255 yields -1, which the char cast below turns into
                // 0xFFFF.
                if (secondByte == 255) {
                    charByte = -1;
                } else {
                    if (secondByte < 128) {
                        throw new IOException("Bad UTF-8 Encoding encountered 1: " + secondByte);
                    }
                    if ((charByte | 0xE0) == charByte) {
                        int thirdByte = buffer[(offset++)] & 0xFF;
                        if (thirdByte == 255) {
                            charByte = -1;
                        } else {
                            if (thirdByte < 128) {
                                throw new IOException("Bad UTF-8 Encoding encountered 2: " + thirdByte);
                            }
                            // Three-byte case: 0xE2 0x82 0xAC give 0x2000 | 0x80 | 0x2C = 0x20AC.
                            charByte = (charByte & 0xF) << 12 | (secondByte & 0x3F) << 6 | (thirdByte & 0x3F);
                        }
                    } else {
                        // Two-byte case: 0xD0 0x9F give 0x10 << 6 | 0x1F = 0x41F.
                        charByte = (charByte & 0x1F) << 6 | (secondByte & 0x3F);
                    }
                }
            }
            charBuffer[charOff++] = ((char) charByte);
        }
        return new String(charBuffer, 0, charOff);
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, reaches the caller
     * without a throws clause. The RuntimeException return type lets callers write "throw
     * sneakyThrow(th)", so the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
