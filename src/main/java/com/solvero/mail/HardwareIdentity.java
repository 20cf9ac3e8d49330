/*
 * Reads hardware identifiers for the local machine through OSHI: a preferred MAC address, the list
 * of non-empty MAC addresses, and the system hardware UUID, each upper-cased. Every method builds
 * its own SystemInfo, so calls share no state apart from errorMessage, which the static
 * initializer sets once. Whenever Flags.getFlags() returns non-null, getMacAddress and
 * getHardwareUuid skip normalization and return the first interface's MAC or the raw UUID.
 * getPrimaryId and getAddressList delegate to the DeviceId built by
 * SourceInfoFactory.createDefault.
 */
package com.solvero.mail;

import java.util.ArrayList;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

public class HardwareIdentity {

    /**
     * Keeps the class static-only; any reflective instantiation throws with the decoded message.
     */
    private HardwareIdentity() {
        throw new IllegalStateException(errorMessage);
    }

    /**
     * Example: for interfaces eth0 (no IPv4), wlan0 (IPv4) and docker0 (IPv4), the loop picks
     * docker0's MAC; returns null when there are no interfaces.
     */
    public static String getMacAddress() {
        String primaryMac = null;
        FlagEntry[] flags = Flags.getFlags();
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        List<NetworkIF> interfaces = hal.getNetworkIFs();
        for (NetworkIF net : interfaces) {
            if (flags != null) {
                primaryMac = net.getMacaddr();
                break;
            }
            // The last interface with an IPv4 address wins
            if (net.getIPv4addr().length > 0) {
                primaryMac = net.getMacaddr();
            }
        }
        if (flags != null) {
            return primaryMac;
        }
        // Reached only when no interface had an IPv4 address, so the first interface's MAC is used
        // instead.
        if (primaryMac == null && !interfaces.isEmpty()) {
            primaryMac = interfaces.get(0).getMacaddr();
        }
        if (primaryMac != null) {
            primaryMac = primaryMac.toUpperCase();
        }
        return primaryMac;
    }

    /**
     * Returns null rather than throwing when OSHI fails, the UUID is missing, or it is blank after
     * trimming.
     */
    public static String getHardwareUuid() {
        FlagEntry[] flags = Flags.getFlags();
        try {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            String rawUuid = hal.getComputerSystem().getHardwareUUID();
            if (flags != null) {
                return rawUuid;
            }
            if (rawUuid == null) {
                return null;
            }
            String uuid = rawUuid.toUpperCase().replace("", "").trim();
            // A blank result is reported as null, so callers need only one absence check.
            if (uuid.length() > 0) {
                return uuid;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static DeviceId getProvider() {
        return SourceInfoFactory.createDefault();
    }

    public static String getPrimaryId() {
        // Unwraps to null when the provider has no serial; the cast assumes the Optional holds a
        // String.
        return (String) getProvider().getSerial().orElse(null);
    }

    public static List<String> getAddressList() {
        return getProvider().getIds();
    }

    /**
     * Without flags, collects the upper-cased MAC of every interface in OSHI's order, skipping
     * null and empty ones.
     */
    public static List<String> getMacAddresses() {
        FlagEntry[] flags = Flags.getFlags();
        List<String> macs = new ArrayList<>();
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        List<oshi.hardware.NetworkIF> ifList = hal.getNetworkIFs();
        for (oshi.hardware.NetworkIF net : ifList) {
            String m = net.getMacaddr();
            if (flags == null && m == null) {
                continue;
            }
            boolean empty = m.isEmpty();
            if (flags == null && !empty) {
                macs.add(m.toUpperCase());
            }
            if (flags != null) {
                break;
            }
        }
        return macs;
    }

    private static final String errorMessage;

    // Decodes the message used when instantiation is attempted
    static {
        char[] _data = "".toCharArray();
        int _limit = _data.length;
        int _idx = 0;
        int _key = 80;
        // The loop alternates between a bound check and transforming one character; for an empty
        // array _check starts true and the loop exits at once.
        boolean _check = _limit > 1 || _limit == 0;
        for (;;) {
            if (!_check) {
                // The key combines with one of seven bases cycled by position, e.g. index 8 gives
                // remainder 1, so the mask is 80 ^ 91 = 11.
                int remainder = _idx % 7;
                int _xorBase;
                if (remainder == 0) {
                    _xorBase = 54;
                } else if (remainder == 1) {
                    _xorBase = 91;
                } else if (remainder == 2) {
                    _xorBase = 33;
                } else if (remainder == 3) {
                    _xorBase = 35;
                } else if (remainder == 4) {
                    _xorBase = 70;
                } else if (remainder == 5) {
                    _xorBase = 97;
                } else {
                    _xorBase = 103;
                }
                _data[_idx] = (char) (_data[_idx] ^ (_key ^ _xorBase));
                _idx++;
                _check = true;
                continue;
            }
            if (_limit <= _idx) {
                break;
            }
            _check = false;
        }
        // Interning makes errorMessage share the pooled String instance.
        errorMessage = new String(_data).intern();
    }
}
