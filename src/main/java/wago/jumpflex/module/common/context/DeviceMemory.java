/*
 * Keeps a 512-byte image of device memory in two copies: data, which the setters change, and
 * shadow, the state last confirmed by the device, so the sync checks reveal unsaved edits. The
 * image is filled from a file stream decoded by FileCodec or over Modbus: startReading queues the
 * read requests, ResponseHandler gathers their words in readBuffer and copies it into both copies
 * only after the last read request has answered and every one has a response. flushWrites turns
 * each write request's range of data into register values and queues it; each write response
 * copies that range into shadow. Multi-byte values are big-endian.
 */
package wago.jumpflex.module.common.context;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import wago.common.util.ByteConverter;
import wago.jumpflex.handler.BaseHandler;
import wago.jumpflex.comm.modbus.core.FileCodec;
import wago.jumpflex.modbus.ModbusException;
import wago.jumpflex.modbus.ModbusMaster;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.protocol.frame.ValueList;
import wago.jumpflex.protocol.frame.WordValue;

@SuppressLint("HandlerLeak")
public abstract class DeviceMemory
{
    /**
     * A file-loaded image has no connection and counts as closed from the start; loadStream either
     * fills the image or throws.
     */
    protected DeviceMemory(final InputStream stream) throws DataReadException
    {
        setClosed(true);
        loadStream(stream);
    }

    public DeviceMemory(final ModbusMaster connection)
    {
        // A null connection marks the object closed, so startReading does nothing for it.
        setClosed(connection == null);
        setConnection(connection);
    }

    /**
     * Shares the other object's data and shadow arrays rather than copying them, so edits through
     * either object show in both; readBuffer and the request lists are this object's own.
     */
    protected DeviceMemory(final DeviceMemory other)
    {
        setConnection(other.connection);
        this.data = other.data;
        this.shadow = other.shadow;
        this.uiHandler = other.uiHandler;
        this.statusHandler = other.statusHandler;
        this.dataValid = other.dataValid;
        setClosed(other.isClosed());
    }

    private void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    /**
     * Packs the float's IEEE 754 bits with the first register in the top 16 bits: 1.0f gives
     * 0x3F800000, that is, registers 0x3F80 and 0x0000.
     */
    private int toRegisters(float float32)
    {
        final ByteBuffer f32 = ByteBuffer.allocate(4);
        f32.putFloat(float32);
        ((Buffer) f32).position(0);

        int result = f32.getShort() << 16;
        result |= f32.getShort() & 0xFFFF;

        return result;
    }

    /**
     * Returns the signed byte, or -1 outside the buffer; a stored 0xFF also reads as -1.
     */
    private int readByte(int index, byte[] buffer)
    {
        int result = -1;

        if (index >= 0 && index < buffer.length)
        {
            result = buffer[index];
        }

        return result;
    }

    /**
     * Reads up to length bytes and stops at the first zero byte; each kept byte becomes one
     * ISO-8859-1 character.
     */
    private String readString(int index, int length, byte[] buffer)
    {
        String result;

        final ArrayList<Byte> bytes = new ArrayList<Byte>();

        for (int i = 0; i < length; i++)
        {
            final byte value = (byte) readByte(index + i, buffer);

            if (value != 0)
            {
                bytes.add(value);
            }
            else
            {
                break;
            }
        }

        final ByteArrayOutputStream copy = new ByteArrayOutputStream(bytes.size());

        for (final Byte value : bytes)
        {
            copy.write(value);
        }

        try
        {
            result = copy.toString("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            result = "???";
        }

        return result;
    }

    private boolean isBitSet(int index, byte bit, byte[] buffer)
    {
        return (readByte(index, buffer) & 1 << bit) != 0;
    }

    /**
     * The high byte is sign-extended: bytes 0xFF, 0x38 give -200; -1 marks an index without two
     * bytes left, which a stored 0xFFFF also gives.
     */
    private int readSignedWord(int index, byte[] buffer)
    {
        int result = -1;

        if (index >= 0 && index < buffer.length - 1)
        {
            final byte higByte = buffer[index];
            final byte lowByte = buffer[index + 1];

            result = higByte << 8 | lowByte & 0xFF;
        }

        return result;
    }

    /**
     * Unsigned word from 0 to 65535, or -1 when the index leaves no room for two bytes.
     */
    private int readWord(int index, byte[] buffer)
    {
        int result = -1;

        if (index >= 0 && index < buffer.length - 1)
        {
            final byte higByte = buffer[index];
            final byte lowByte = buffer[index + 1];

            result = (higByte & 0xFF) << 8 | lowByte & 0xFF;
        }

        return result;
    }

    /**
     * Joins two unsigned words as high and low, giving 0 to 0xFFFFFFFF in a long, or -1 without
     * four bytes left.
     */
    private long readDWord(int index, byte[] buffer)
    {
        long result = -1;

        if (index >= 0 && index < buffer.length - 3)
        {
            final long high = readWord(index, buffer);
            final long low = readWord(index + 2, buffer);

            result = high << 16 | low;
        }

        return result;
    }

    /**
     * The two words go to ByteConverter as high and low; -1 when fewer than four bytes remain.
     */
    private float readFloat(int index, byte[] buffer)
    {
        float result = -1;

        if (index >= 0 && index < buffer.length - 3)
        {
            final int high = readWord(index, buffer);
            final int low = readWord(index + 2, buffer);

            result = ByteConverter.toFloat(high, low);
        }

        return result;
    }

    /**
     * Has to run before a write request is queued, so that it carries the current data words.
     */
    protected void buildPacket(final ModbusRequest request)
    {
        request.setRequestItems(buildRequestData(request.getStartAddress(), request.getQuantity()));
    }

    private ValueList buildRequestData(int startAddress, int itemCount)
    {
        final ValueList result = new ValueList();

        // startAddress is both the first byte index and the first register address: start 10 with
        // quantity 3 reads bytes 10-11, 12-13 and 14-15 as registers 10, 11 and 12; the bound
        // gives exactly itemCount words.
        for (int i = startAddress, dataIndex = startAddress; i < startAddress + 2 * itemCount - 1; i += 2, dataIndex++)
        {
            final WordValue item0 = new WordValue(dataIndex, getWord(i));
            result.addItem(item0);
        }

        return result;
    }

    protected int getByte(int index)
    {
        return readByte(index, data);
    }

    protected int getSignedWord(int index)
    {
        return readSignedWord(index, data);
    }

    protected int getShadowWord(int index)
    {
        return readWord(index, shadow);
    }

    protected int getWord(int index)
    {
        return readWord(index, data);
    }

    protected long getDWord(int index)
    {
        return readDWord(index, data);
    }

    protected float getShadowFloat(int index)
    {
        return readFloat(index, shadow);
    }

    protected float getFloat(int index)
    {
        return readFloat(index, data);
    }

    private DataReadException.ErrorCode loadStream(final InputStream inputStream) throws DataReadException
    {
        byte[] b = null;
        // Room for 514 raw bytes; FileCodec.decode must turn them into exactly 512.
        byte[] bytes = new byte[514];
        final BufferedInputStream bufInStream = new BufferedInputStream(inputStream);
        try
        {
            int read = 0;
            int offset = 0;
            int length = bytes.length;

            // Reads until 514 bytes are in or the stream ends; a shorter file leaves zeros at the
            // end of the buffer.
            while (read >= 0 && length > offset)
            {
                read = bufInStream.read(bytes, offset, length - offset);
                if (read > 0)
                {
                    offset = offset + read;
                }
            }
            bufInStream.close();

            // An IOException leaves b null, so it is reported as NO_VALID_FILE instead of being
            // rethrown.
            b = FileCodec.decode(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (b == null)
        {
            throw new DataReadException(DataReadException.ErrorCode.NO_VALID_FILE);
        }

        if (b.length != 512)
        {
            throw new DataReadException(DataReadException.ErrorCode.INVALID_DATALENGTH);
        }

        // The decoded bytes go into both copies, so a loaded image starts fully in sync and is
        // marked valid.
        for (int i = 0; i < b.length; i++)
        {
            setByte(i, b[i]);
            this.shadow[i] = this.data[i];
        }

        dataValid = true;

        return DataReadException.ErrorCode.NO_ERROR;
    }

    /**
     * Copies only into data, from index offset to 511, so those bytes differ from shadow until
     * written; a length other than 512 copies nothing and returns INVALID_DATALENGTH.
     */
    public DataReadException.ErrorCode setData(byte[] data, int offset)
    {
        DataReadException.ErrorCode errorCode;

        if (data.length == 512)
        {
            for (int i = offset; i < data.length; i++)
            {
                setByte(i, data[i]);
            }

            errorCode = DataReadException.ErrorCode.NO_ERROR;
        }
        else
        {
            errorCode = DataReadException.ErrorCode.INVALID_DATALENGTH;
        }

        return errorCode;
    }

    protected void setByte(int index, int value)
    {
        // Indices outside the buffer are ignored.
        if (index >= 0 && index < data.length)
        {
            data[index] = (byte) value;
        }
    }

    protected void setBit(int index, byte bit, boolean on)
    {
        final int b = getByte(index);
        // Setting the bit and then XOR-ing it clears it: 0x0F with bit 2 off gives 0x0B.
        setByte(index, on ? b | 1 << bit : (b | 1 << bit) ^ 1 << bit);
    }

    protected void setWord(int index, int value)
    {
        // High byte first; an index without room for two bytes changes nothing.
        if (index >= 0 && index < data.length - 1)
        {
            data[index] = (byte) (value >> 8);
            data[index + 1] = (byte) value;
        }
    }

    protected void setWordMasked(int index, int value)
    {
        setWord(index, 0xFFFF & value);
    }

    protected void setDWord(int index, long value)
    {
        // Most significant byte first; without four bytes from index nothing is written.
        if (index >= 0 && index < data.length - 3)
        {
            data[index] = (byte) (value >> 24);
            data[index + 1] = (byte) (value >> 16);
            data[index + 2] = (byte) (value >> 8);
            data[index + 3] = (byte) value;
        }
    }

    protected void setDWordMasked(int index, long value)
    {
        setDWord(index, 0xFFFFFFFF & value);
    }

    /**
     * Stores the float's bits as two registers, high first: 1.0f writes 0x3F80 at index and 0x0000
     * at index + 2; setFloat below does the same.
     */
    protected void writeFloat(int index, float value)
    {
        if (index >= 0 && index < data.length - 3)
        {
            final int float16High = toRegisters(value) >> 16;
            final int float16Low = toRegisters(value);

            setWordMasked(index, float16High);
            setWordMasked(index + 2, float16Low);
        }
    }

    protected void setFloat(int index, float value)
    {
        if (index >= 0 && index < data.length - 3)
        {
            final int float16High = toRegisters(value) >> 16;
            final int float16Low = toRegisters(value);

            setWordMasked(index, float16High);
            setWordMasked(index + 2, float16Low);
        }
    }

    /**
     * Writes exactly length bytes: the ISO-8859-1 bytes of value and then zeros; bytes past length
     * are dropped.
     */
    protected void setString(int index, String value, int length)
    {
        try
        {
            final byte[] b = value.getBytes("ISO-8859-1");

            for (int i = 0; i < length; i++)
            {
                if (i < b.length)
                {
                    setByte(index + i, b[i]);
                }
                else
                {
                    setByte(index + i, 0);
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Function code 3 reads holding registers; every response comes back to this object's
     * responseHandler.
     */
    protected void addReadRequest(int startAddress, int length)
    {
        this.readRequests.add(new ModbusRequest(responseHandler,
                127, 3,
                startAddress, length, null, 0, true));
    }

    /**
     * Function code 16 writes multiple registers; buildPacket fills in the values during
     * flushWrites.
     */
    protected void addWriteRequest(int startAddress, int length)
    {
        this.writeRequests.add(new ModbusRequest(responseHandler,
                127, 16,
                startAddress, length, null, 0, true));
    }

    /**
     * Passes the original object and bundle to the UI handler as message 2; nothing happens once
     * the UI handler is cleared.
     */
    protected void forwardMessage(final Message message)
    {
        if (uiHandler != null)
        {
            final Message msg = uiHandler.obtainMessage(2, message.obj);
            msg.setData(message.getData());
            uiHandler.sendMessage(msg);
        }
    }

    protected boolean getBit(int index, byte bit)
    {
        return isBitSet(index, bit, data);
    }

    /**
     * True when the bit agrees between the working copy and the device-confirmed copy, that is,
     * when there is no unsaved change.
     */
    protected boolean isSynced(int index, byte bit)
    {
        return isBitSet(index, bit, data) == isBitSet(index, bit, shadow);
    }

    protected boolean isByteSynced(int index)
    {
        return readByte(index, data) == readByte(index, shadow);
    }

    protected boolean equalsString(int index, int length)
    {
        final String lString = readString(index, length, data);
        final String rString = readString(index, length, shadow);
        return lString.equals(rString);
    }

    protected String getString(int index, int length)
    {
        return readString(index, length, data);
    }

    protected boolean isWordSynced(int index)
    {
        return readWord(index, data) == readWord(index, shadow);
    }

    protected boolean isDWordSynced(int index)
    {
        return readDWord(index, data) == readDWord(index, shadow);
    }

    protected boolean isFloatSynced(int index)
    {
        return readFloat(index, data) == readFloat(index, shadow);
    }

    public void setConnection(ModbusMaster connection)
    {
        this.connection = connection;
    }

    /**
     * A one-off read outside the request list; its response goes to the given handler instead of
     * ResponseHandler, so data is not updated. Returns false without a connection.
     */
    public synchronized boolean sendReadRequest(int index, int length, BaseHandler handler)
    {
        boolean write = false;

        if (connection != null)
        {
            connection.readRegisters(127, index, length, handler, 0, true);
            write = true;
        }

        return write;
    }

    public synchronized boolean sendRequests(final ValueList valueList, final BaseHandler handler)
    {
        boolean write = false;

        if (connection != null)
        {
            // The anonymous subclass replaces handleMessage, so these writes update neither shadow
            // nor writeComplete; Modbus errors go to the UI handler, other replies are re-posted
            // to handler with the same what and obj.
            connection.writeItems(127, valueList, new ResponseHandler(this)
            {
                public void handleMessage(Message msg)
                {
                    if (msg.obj instanceof ModbusException)
                    {
                        forwardMessage(msg);
                    }
                    else if (handler != null)
                    {
                        handler.sendMessage(handler.obtainMessage(msg.what, msg.obj));
                    }
                }
            }, 0);
            write = true;
        }

        return write;
    }

    protected void startReading()
    {
        if (!isClosed())
        {
            // Cleared first so the data counts as invalid until ResponseHandler has committed a
            // full new set of responses.
            dataValid = false;

            for (final ModbusRequest request : readRequests)
            {
                connection.addRequest(request);
            }

            Log.d("DEVICEMEMORY", "readDeviceData RequestCount : " + readRequests.size());

            if (statusHandler != null)
            {
                // Status message 3 reports that the read requests were queued.
                final Message msg = statusHandler.obtainMessage();
                msg.what = 3;
                statusHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Hook called by ResponseHandler after each read response has been applied to the buffers.
     */
    protected void onReadResult(final ModbusRequest request)
    {
    }

    /**
     * Hook called by ResponseHandler after each write response has updated shadow and
     * writeComplete.
     */
    protected void onWriteResult(final ModbusRequest request)
    {
    }

    protected ArrayList<ModbusRequest> getReadRequests()
    {
        return readRequests;
    }

    public int getReadRequestCount()
    {
        return readRequests.size();
    }

    protected ArrayList<ModbusRequest> getWriteRequests()
    {
        return writeRequests;
    }

    public byte[] getDataBuffer()
    {
        return data;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void close()
    {
        // Drops the connection and both handlers; afterwards startReading does nothing and
        // flushWrites returns false.
        closed = true;
        setConnection(null);
        setUiHandler(null);
        setStatusHandler(null);
    }

    public boolean isDataValid()
    {
        return dataValid;
    }

    public final synchronized boolean flushWrites()
    {
        boolean write = false;

        // Cleared first; without a connection nothing is queued, false is returned and
        // writeComplete stays false.
        writeComplete = false;

        if (connection != null)
        {
            for (final ModbusRequest request : writeRequests)
            {
                buildPacket(request);
                connection.addRequest(request);
            }

            if (statusHandler != null)
            {
                final Message msg = statusHandler.obtainMessage();
                // Status message 4 reports that the write requests were queued.
                msg.what = 4;
                statusHandler.sendMessage(msg);
            }

            write = true;
        }

        return write;
    }

    public boolean isWriteComplete()
    {
        return writeComplete;
    }

    public void setStatusHandler(Handler statusHandler)
    {
        this.statusHandler = statusHandler;
    }

    public void setUiHandler(Handler uiHandler)
    {
        this.uiHandler = uiHandler;
    }

    /**
     * Collects read responses until the whole set is in; only then is it copied into data and
     * shadow.
     */
    private byte[] readBuffer = new byte[512];
    /**
     * data is the working copy that setters change; shadow holds what the device last confirmed.
     */
    private byte[] data = new byte[512];
    private byte[] shadow = new byte[512];
    private boolean dataValid = false;
    private boolean writeComplete = false;

    private ModbusMaster connection = null;
    private Handler uiHandler = null;
    private Handler statusHandler = null;

    /**
     * Shared by every queued read and write request, so one handler sees all of their responses.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private ArrayList<ModbusRequest> readRequests = new ArrayList<ModbusRequest>();
    private ArrayList<ModbusRequest> writeRequests = new ArrayList<ModbusRequest>();

    private boolean closed = false;


    /**
     * Processes the responses to the queued read and write requests.
     */
    private class ResponseHandler extends BaseHandler
    {
        private final DeviceMemory owner;

        protected ResponseHandler(final DeviceMemory owner)
        {
            this.owner = owner;
        }

        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case 110:
                    if (msg.obj instanceof ModbusRequest)
                    {
                        boolean dataValid;
                        final ModbusRequest request = (ModbusRequest) msg.obj;

                        switch (request.getFunctionCode())
                        {
                            // read responses
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (request.getResponseItems() != null)
                                {
                                    final ValueList values = request.getResponseItems();

                                    if (values.getCount() > 0)
                                    {
                                        // The value of the first item, its register address, is used
                                        // as the starting byte index in readBuffer.
                                        int address = values.getItem(0).getAddress();

                                        // The response is skipped unless address plus twice the
                                        // word count stays within the buffer length.
                                        if (address >= 0 && values.getCount() * 2 + address <= owner.data.length)
                                        {
                                            for (int i = 0; i < values.getCount(); i++)
                                            {
                                                // Items that are not WordValue are skipped without
                                                // moving the index on.
                                                if (values.getItem(i) instanceof WordValue)
                                                {
                                                    readBuffer[address] = ((WordValue) values.getItem(i)).getHighByte();
                                                    readBuffer[address + 1] = ((WordValue) values.getItem(i)).getLowByte();
                                                    address += 2;
                                                }
                                            }
                                        }
                                    }

                                    // Only the response to the last queued read request commits:
                                    // the data becomes valid only if every read request has a
                                    // response, and then readBuffer replaces both copies.
                                    if (request.getStartAddress() == readRequests.get(readRequests.size() - 1).getStartAddress())
                                    {
                                        dataValid = readRequests.size() >= 1;

                                        for (final ModbusRequest readRequest : readRequests)
                                        {
                                            dataValid = dataValid && readRequest.isResponseSet();
                                        }

                                        owner.dataValid = dataValid;

                                        if (owner.dataValid)
                                        {
                                            for (int i = 0; i < readBuffer.length; i++)
                                            {
                                                owner.data[i] = readBuffer[i];
                                                owner.shadow[i] = readBuffer[i];
                                            }
                                        }
                                    }

                                    // Called for every read response, whether or not it committed
                                    // the data.
                                    owner.onReadResult(request);
                                }
                                break;

                            // write responses
                            case 5:
                            case 6:
                            case 15:
                            case 16:
                                // The written range now matches the device, so it is copied into
                                // shadow: start 10 with quantity 3 copies bytes 10 to 15.
                                for (int i = request.getStartAddress();
                                     i < request.getStartAddress() + request.getQuantity() * 2;
                                     i++)
                                {
                                    owner.shadow[i] = owner.data[i];
                                }

                                // At the last write request's response, writeComplete is true only
                                // if every write request has a response.
                                if (request.getStartAddress() == writeRequests.get(writeRequests.size() - 1).getStartAddress())
                                {
                                    writeComplete = true;

                                    for (final ModbusRequest writeRequest : writeRequests)
                                    {
                                        owner.writeComplete = owner.writeComplete & writeRequest.isResponseSet();
                                    }
                                }

                                owner.onWriteResult(request);
                                break;

                            default:
                                // Do nothing.
                                break;
                        }
                    }
                    break;

                case 111:
                    // For message 111, a closed object that still holds a connection finalizes it,
                    // and a Modbus error is passed on to the UI handler.
                    if (isClosed() && connection != null)
                    {
                        connection.finalize();
                    }

                    if (msg.obj instanceof ModbusException)
                    {
                        owner.forwardMessage(msg);
                    }
                    break;

                default:
                    // Do nothing.
                    break;
            }
        }
    }
}
