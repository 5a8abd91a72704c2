/*
 * Adds device identity on top of the byte image: fixed header offsets for type, revision, firmware
 * and hardware versions and a 32-byte description, plus a queued read of the first three
 * registers. Progress goes to a Handler as messages: 10 per read response, 19 once the last read
 * request has answered with valid data, 20 per write response, 29 when every write has a response,
 * and 30 when a stream-loaded image is valid. Messages 19 and 30 carry toModuleData's result, so
 * receivers get a device-specific object. Busy is cleared when reading starts and set once valid
 * data is reported.
 */
package wago.jumpflex.module.common.context;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import wago.jumpflex.R;
import wago.jumpflex.modbus.ModbusMaster;
import wago.jumpflex.modbus.ModbusRequest;
import wago.jumpflex.module.common.view.ModuleBaseView;
import wago.jumpflex.module.config.M560Data;
import wago.jumpflex.module.config.M401Data;
import wago.jumpflex.module.config.M801Data;
import wago.jumpflex.module.config.M550Data;
import wago.jumpflex.module.config.M809Data;
import wago.jumpflex.module.config.M552Data;
import wago.jumpflex.module.config.M531Data;
import wago.jumpflex.module.config.M569Data;
import wago.jumpflex.module.config.M551Data;
import wago.jumpflex.module.config.M819Data;
import wago.jumpflex.module.config.ThermocoupleModule;
import wago.jumpflex.module.config.M500Data;
import wago.jumpflex.module.data.M2857_401Data;
import wago.jumpflex.module.data.M2857_533Data;
import wago.jumpflex.module.data.M2857_534Data;
import wago.jumpflex.module.data.M2857_550Data;

/**
 * Device image with the header read (three registers from address 0) registered; toModuleData
 * picks the type-specific subclass from the device-type byte.
 */
public class DeviceData extends DeviceMemory
{
    public enum PasswordMode
    {
        PASSWORD_NOT_NEEDED,
        PASSWORD_ALWAYS,
        PASSWORD_DIPSWITCH
    }

    public final int dataSize = 508;
    /**
     * Byte offsets into the image, -1 until initDefaults runs; identity fields are single bytes,
     * the description spans 32 bytes from offset 10, and idOffset points at the same byte as
     * firmwareOffset.
     */
    protected int deviceTypeOffset = -1;
    protected int revisionOffset = -1;
    protected int firmwareOffset = -1;
    protected int idOffset = -1;
    protected int hardwareOffset = -1;
    protected int dataOffset = -1;
    protected int descriptionOffset = -1;

    /**
     * False while a read cycle runs; set once valid data has been reported through notifyDataRead
     * or notifyInitialized.
     */
    private boolean busy = false;

    /**
     * The superclass has already loaded the file or thrown, so the handler must be set before
     * notifyInitialized, or no message 30 is sent.
     */
    public DeviceData(final InputStream inputStream, Handler handler) throws DataReadException
    {
        super(inputStream);
        initDefaults();
        setHandler(handler);

        notifyInitialized();
    }

    /**
     * The handler and the header read request are in place before startReading queues the
     * requests, so the first responses can be reported.
     */
    public DeviceData(final ModbusMaster connection, Handler handler, Handler h)
    {
        super(connection);
        setHandler(handler);
        setUiHandler(h);
        initDefaults();
        startReading();
    }

    /**
     * The superclass shares the other object's buffers, while the request lists start empty here,
     * so initDefaults queues the header read again for this object.
     */
    protected DeviceData(final DeviceData other)
    {
        super(other);
        setBusy(other.isBusy());
        setHandler(other.getHandler());
        initDefaults();
    }

    private void initDefaults()
    {
        deviceTypeOffset = 0;
        revisionOffset = 1;
        firmwareOffset = 2;
        idOffset = 2;
        hardwareOffset = 3;
        dataOffset = 4;
        descriptionOffset = 10;

        // Three registers from register 0; since the response's address is used as the byte index,
        // this fills bytes 0 to 5, covering type, revision, firmware and hardware.
        addReadRequest(0, 3);
    }

    public String getDeviceTypeName(Resources resources)
    {
        final String[] types = resources.getStringArray(R.array.jumpflexdevicetypes);
        String result;

        // Maps the type code to an index in the string array; codes without a case, such as 0x23,
        // or -1 while data is invalid, give the unknown-type text plus the decimal code.
        switch ( getDeviceType() )
        {
            case 0x00:
                result = types[0];
                break;

            case 0x01:
                result = types[1];
                break;

            case 0x10:
                result = types[2];
                break;

            case 0x15:
                result = types[3];
                break;

            case 0x16:
                result = types[12];
                break;

            case 0x1B:
                result = types[4];
                break;

            case 0x24:
                result = types[5];
                break;

            case 0x25:
                result = types[11];
                break;

            case 0x28:
                result = types[6];
                break;

            case 0x29:
                result = types[7];
                break;

            case 0x2E:
                result = types[8];
                break;

            case 0x30:
                result = types[9];
                break;

            case 0x32:
                result = types[10];
                break;

            case 0x40:
                result = types[13];
                break;

            case 0x41:
                result = types[14];
                break;

            default:
                result = resources.getString(R.string.device_unknown_devicetype) + " : " + String.valueOf(getDeviceType());
                break;
        }

        return result;
    }

    /**
     * Returns the argument itself when it already has the matching subclass or its type code has
     * no case, including -1 for data not yet valid; otherwise builds the matching subclass from
     * it.
     */
    public DeviceData toModuleData(DeviceData connection)
    {
        DeviceData result = connection;

        switch (connection.getDeviceType())
        {
            case 0x00:
                if (!(connection instanceof M801Data))
                {
                    result = new M801Data(connection);
                }
                break;

            case 0x01:
                if (!(connection instanceof ThermocoupleModule))
                {
                    result = new ThermocoupleModule(connection);
                }
                break;

            case 0x10:
                if (!(connection instanceof M531Data))
                {
                    result = new M531Data(connection);
                }
                break;

            case 0x15:
                if (!(connection instanceof M401Data))
                {
                    result = new M401Data(connection);
                }
                break;

            case 0x16:
                if (!(connection instanceof M2857_401Data))
                {
                    result = new M2857_401Data(connection);
                }
                break;

            case 0x1B:
                if (!(connection instanceof M819Data))
                {
                    result = new M819Data(connection);
                }
                break;

            case 0x23:
                if (!(connection instanceof M551Data))
                {
                    result = new M551Data(connection);
                }
                break;

            case 0x24:
                if (!(connection instanceof M550Data))
                {
                    result = new M550Data(connection);
                }
                break;

            case 0x25:
                if (!(connection instanceof M2857_550Data))
                {
                    result = new M2857_550Data(connection);
                }
                break;

            case 0x28:
                if (!(connection instanceof M552Data))
                {
                    result = new M552Data(connection);
                }
                break;

            case 0x29:
                if (!(connection instanceof M809Data))
                {
                    result = new M809Data(connection);
                }
                break;

            case 0x2E:
                if (!(connection instanceof M500Data))
                {
                    result = new M500Data(connection);
                }
                break;

            case 0x30:
                if(!(connection instanceof M560Data))
                {
                    result = new M560Data(connection);
                }
                break;

            case 0x32:
                if (!(connection instanceof M569Data))
                {
                    result = new M569Data(connection);
                }
                break;

            case 0x40:
                if(!(connection instanceof M2857_533Data))
                {
                    result = new M2857_533Data(connection);
                }
                break;

            case 0x41:
                if (!(connection instanceof M2857_534Data))
                {
                    result = new M2857_534Data(connection);
                }
                break;

            default:
                break;
        }

        return result;
    }

    public DataReadException.ErrorCode validate(byte[] data)
    {
        DataReadException.ErrorCode result;

        if (getByte(deviceTypeOffset) != data[deviceTypeOffset])
        {
            result = DataReadException.ErrorCode.NOT_EQUAL_DEVICETYPE;
        }
        else
        {
            // Only a matching type byte lets data through; bytes from index 8 for extended-data
            // types, or 10 for the others, onward go into the working image, and earlier bytes
            // keep their current values.
            int bufferSize = hasExtendedData() ? 8 : 10;
            result = super.setData(data, bufferSize); 
        }

        return result;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public void setDescription(final String description)
    {
        // Always writes 32 bytes: longer descriptions are cut, shorter ones zero-padded.
        setString(descriptionOffset, description, 32);
    }

    /**
     * Sent after the last read request has answered: arg1 is its start address, arg2 its byte
     * count at two per register, obj the device-specific object; nothing is sent while data is
     * invalid.
     */
    protected void notifyDataRead(final ModbusRequest request)
    {
        if (isDataValid())
        {
            setBusy(true);

            if (getHandler() != null)
            {
                final DeviceData moduleData = toModuleData(this);

                final Message msg = getHandler().obtainMessage(19,
                        request.getStartAddress(), request.getQuantity() * 2, moduleData);
                getHandler().sendMessage(msg);
            }
        }
    }

    public boolean isBusy()
    {
        return busy;
    }

    protected Handler getHandler()
    {
        return this.handler;
    }

    public PasswordMode getPasswordMode()
    {
        // Only DIPSWITCH or NOT_NEEDED come out here; with the limit fixed at 0x3FF below, the
        // result is DIPSWITCH unless an override of getPasswordLimit returns 0.
        return (getPasswordLimit() != 0)
                ? DeviceData.PasswordMode.PASSWORD_DIPSWITCH
                : DeviceData.PasswordMode.PASSWORD_NOT_NEEDED;
    }

    public int getDeviceType()
    {
        // Masked to 0..255; -1 while device data is not yet valid, unless the object is closed or
        // a ModuleData.
        return (isDataValid() || isClosed() || this instanceof ModuleData) ? getByte(deviceTypeOffset) & 0xFF : -1;
    }

    public int getRevision()
    {
        // Signed byte read: values from 0x80 up come back negative, for example 0x81 as -127; the
        // firmware and hardware versions behave the same way.
        return getByte(revisionOffset);
    }

    @Override
    public void startReading()
    {
        // Does nothing once closed; otherwise clears busy before the superclass invalidates the
        // data and queues the read requests.
        if (!isClosed())
        {
            setBusy(false);
            super.startReading();
        }
    }

    @Override
    protected void onWriteResult(ModbusRequest request)
    {
        // The superclass hook runs first, then message 20 with the request is posted for every
        // write response.
        super.onWriteResult(request);

        if (getHandler() != null && request != null)
        {
            final Message msg = getHandler().obtainMessage(20, request);
            getHandler().sendMessage(msg);

            // Only write responses arrive here, so the write list holds at least one request;
            // completion is judged on the response matching the last write request's start
            // address.
            if (request.getStartAddress() == getWriteRequests().get(
                    getWriteRequests().size() - 1).getStartAddress())
            {
                notifyWriteDone(request);
            }
        }
    }

    /**
     * Same as notifyDataRead but for a stream-loaded image, with message 30 and both arguments
     * zero.
     */
    protected void notifyInitialized()
    {
        if (isDataValid())
        {
            setBusy(true);

            if (getHandler() != null)
            {
                final DeviceData moduleData = toModuleData(this);

                final Message msg = getHandler().obtainMessage(
                        30, 0, 0, moduleData);
                getHandler().sendMessage(msg);
            }
        }
    }

    public int getFirmwareVersion()
    {
        return getByte(firmwareOffset);
    }

    public int getHardwareVersion()
    {
        return getByte(hardwareOffset);
    }

    /**
     * True when the description field reads the same text in data and shadow, up to the first zero
     * byte.
     */
    public boolean hasDescription()
    {
        return equalsString(descriptionOffset, 32);
    }

    public String getDescription()
    {
        return getString(descriptionOffset, 32);
    }

    /**
     * True for type codes 0x16, 0x25, 0x40 and 0x41; validate uses this to copy from byte 8 rather
     * than 10.
     */
    public boolean hasExtendedData()
    {
        boolean result = false;

        switch (getDeviceType())
        {
            case (0x16):
            case (0x25):
            case (0x40):
            case (0x41):
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    public long getPasswordLimit()
    {
        // Fixed at 0x3FF in this class; getPasswordMode only compares it with zero.
        return 0x3FF;
    }

    protected void notifyWriteDone(final ModbusRequest request)
    {
        // Message 29 goes out only if every write request has a response, which ResponseHandler
        // records before it calls onWriteResult.
        if (isWriteComplete() && getHandler() != null)
        {
            final Message msg = getHandler().obtainMessage(29, request);
            getHandler().sendMessage(msg);
        }
    }

    public ModuleBaseView createView(final Context context)
    {
        return new ModuleBaseView(context, this);
    }

    @Override
    protected void onReadResult(final ModbusRequest request)
    {
        // After the superclass hook, message 10 is posted for every read response; when the
        // response matches the last read request's start address, notifyDataRead checks validity
        // and reports the finished read.
        super.onReadResult(request);

        if (getHandler() != null && request != null)
        {
            final Message msg = getHandler().obtainMessage(10, request);
            getHandler().sendMessage(msg);

            if (request.getStartAddress() == getReadRequests().get(
                    getReadRequests().size() - 1).getStartAddress())
            {
                notifyDataRead(request);
            }
        }
    }

    private Handler handler = null;

    public synchronized void setBusy(boolean busy)
    {
        this.busy = busy;
    }
}
