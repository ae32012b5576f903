/*
 * Plain data holder for one device: Gson fills the public fields by name from entries of the
 * probe_list reply, MyApplication.addDevice reads them back through the getters for device_add,
 * and the whole object is written to disk through Java serialization.
 */
package com.dorlalia.boiler;

import java.io.Serializable;

/**
 * A device as the SDK's probe_list describes it. It is saved by FileManager, so it stays
 * Serializable.
 */
public class DeviceInfo implements Serializable {
    /**
     * A fixed value lets files written earlier still be read after the class is rebuilt, as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String mac;
    public String name;
    public String type;
    public int lock;
    public int password;
    public int id;
    public int subdevice;
    public String key;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubdevice() {
        return subdevice;
    }

    public void setSubdevice(int subdevice) {
        this.subdevice = subdevice;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
