/*
 * Loads a firmware file into memory, checks it, and notifies listeners about an erase, write or
 * read operation and its progress. Both constructors parse the file at once and keep whether
 * parsing succeeded, so every getter reflects that single read. The file starts with a 4-byte
 * big-endian code, then three 8-character hexadecimal fields stored as version, offset and CRC,
 * then the payload. The payload's CRC32 must match the stored CRC. setAction and setProgress store
 * a value and then call every registered listener on the caller's thread.
 */
package it.renletec.fls;

import it.renletec.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class FirmwarePackage {

    public interface FirmwareNotifyListener {
        public void FirmwareActionChanged(Object fw);
        public void FirmwareProgressChanged(Object fw);
    }
    
    public static enum FirmwareAction {
        
        ACTION_ERASE, ACTION_WRITE, ACTION_READ
    }
    
    private boolean _valid;
    private int _magic;
    private int _ver;
    private int _offset;
    private int _crc;
    private int _len;
    private int _code;
    private byte[] _data;

    public FirmwarePackage(final File f) {
        _valid = parseFirmware(f);
    }

    public FirmwarePackage(final String fName) {
        _valid = parseFirmware(new File(fName));
    }

    protected boolean parseFirmware(final File f) {
        final byte[] u32str = new byte[8];
        final byte[] u32 = new byte[4];
        // the stream is closed on every way out
        try (final FileInputStream fis = new FileInputStream(f)) {
            // _magic is set to a fixed constant before anything is read, so getMagic returns it
            // whether or not the file parses.
            _magic = 0x42485753;
            if (fis.read(u32) != 4) {
                fis.close();
                return false;
            }
            // Assembles the first four bytes most significant first, e.g. bytes 00 00 01 02 give
            // 258.
            _code = ((u32[0] & 0xFF) << 24) | ((u32[1] & 0xFF) << 16) | ((u32[2] & 0xFF) << 8) | (u32[3] & 0xFF);
            if (fis.read(u32str) != 8) {
                fis.close();
                return false;
            }
            // Each 8-character field is parsed as hex through a long and then cast, so values
            // above 0x7FFFFFFF wrap to negative ints, e.g. "FFFFFFFF" becomes -1; non-hex text
            // throws and is caught below.
            _ver = (int) Long.parseLong(new String(u32str), 16);
            if (fis.read(u32str) != 8) {
                fis.close();
                return false;
            }
            _offset = (int) Long.parseLong(new String(u32str), 16);
            if (fis.read(u32str) != 8) {
                fis.close();
                return false;
            }
            _crc = (int) Long.parseLong(new String(u32str), 16);

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final CRC32 checker = new CRC32();
            _len = 0;
            int res;
            // Reads the payload one byte at a time, buffering each byte, feeding it to the CRC and
            // counting it in _len, until read returns -1 at end of file.
            do {
                res = fis.read(u32str, 0, 1);
                if (res > 0) {
                    baos.write(u32str[0]);
                    checker.update(u32str[0]);
                    _len += res;
                }
            } while (res >= 0);

            fis.close();

            _data = baos.toByteArray();
            // CRC32 yields an unsigned 32-bit value in a long, so it is truncated to int to match
            // the parsed field; an empty payload gives CRC 0.
            return (((int) checker.getValue() == _crc));
        } catch (final Exception e) {
            Logger.getInstance().error(e);
            return false;
        }
    }

    public boolean isValid() {
        return _valid;
    }

    public int getMagic() {
        return _magic;
    }

    public int getVer() {
        return _ver;
    }

    public int getOffset() {
        return _offset;
    }

    public int getCrc() {
        return _crc;
    }

    public int getLen() {
        return _len;
    }

    public byte[] getData() {
        return _data;
    }

    public int getCode() {
        return _code;
    }
    
    //Defines for updting Firmware operation state/progress
    private FirmwareAction action;
    int progress;
    
    // Notify users about action changed
    private List<FirmwareNotifyListener> firmwareNotifyList = new CopyOnWriteArrayList<FirmwareNotifyListener>();

    /**
     * Stores the action and notifies listeners while holding the listener list's lock, so
     * concurrent setAction and setProgress calls deliver their notifications one after another.
     */
    public void setAction(FirmwareAction act) {
        synchronized (firmwareNotifyList) {
            action = act;
            notifyAction();
        }
    }

    public FirmwareAction getAction() {
        return action;
    }

    public void setProgress(int progress) {
        synchronized (firmwareNotifyList) {
            this.progress = progress;
            notifyProgress();
        }
    }

    public int getProgress() {
        return progress;
    }
    
    protected void notifyAction() {
        for (final FirmwareNotifyListener lst : firmwareNotifyList) {
            lst.FirmwareActionChanged(this);
        }
    }

    protected void notifyProgress() {
        for (final FirmwareNotifyListener lst : firmwareNotifyList) {
            lst.FirmwareProgressChanged(this);
        }
    }

    /**
     * Skips a listener that is already registered, so a repeated add does not double its
     * notifications.
     */
    public void addFirmwareListener(final FirmwareNotifyListener listener) {
        if (!firmwareNotifyList.contains(listener)) {
            firmwareNotifyList.add(listener);
        }
    }

    public void removeFirmwareListener(final FirmwareNotifyListener listener) {
        firmwareNotifyList.remove(listener);
    }
}
