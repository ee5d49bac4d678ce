/*
 * Callback that takes a scanned lock's name and address.
 */
package tw.com.velvetor.EZSmart.main;

public interface BleScanCallBack{
    void addScannedLock(String lockName, String lockAddress);
}
