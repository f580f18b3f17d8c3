/*
 * Lists the device families that DeviceUtil.detectModel can return.
 */
package device.info;

public enum DeviceModel {
    UROVO,
    P3,
    SZZT,
    SMARTPIC,
    SMARTPIC_2,
    M500,
    D300,
    P10
}
