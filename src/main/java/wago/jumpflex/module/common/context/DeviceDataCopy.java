package wago.jumpflex.module.common.context;

/**
 * getDeviceType reports the stored type byte for copies even while the data is not valid.
 */
public class DeviceDataCopy extends DeviceData
{
    public DeviceDataCopy(final DeviceData other)
    {
        super(other);
    }
}
