/*
 * Passes the given DeviceData straight to the superclass constructor and adds no state or
 * behaviour of its own.
 */
package wago.jumpflex.module.common.context;

/**
 * getDeviceType reports the stored type byte for copies even while the data is not valid.
 */
public class ModuleData extends DeviceData
{
    public ModuleData(final DeviceData other)
    {
        super(other);
    }
}
