package com.solvero.mail;

import java.util.List;

/** Builds this machine's DeviceId from its hardware UUID and network addresses. */
public class SourceInfoFactory {

  public static DeviceId createDefault() {
    List<String> macs = HardwareIdentity.getMacAddresses();
    // With no network addresses the third argument is null and the list passed is empty.
    return DeviceId.create(HardwareIdentity.getHardwareUuid(), HardwareIdentity.getMacAddress(),
        macs.isEmpty() ? null : macs.get(0), macs);
  }
}
