package com.d.a.gatt;

import java.util.UUID;

/**
 * Generic BLE UUID wrapper, providing support for conversion between 16-bit custom UUIDs and the
 * full 128-bit format.
 */
@Deprecated
public class BleUuid {

    private final UUID uuid;
    
    /**
     * @param uuid A UUID as a string. This can either be the full 128-bit human-readable UUID or a
     *             16-bit UUID (e.g. "180F"), in which case it will be converted to the 16-bit
     *             standard GATT UUID format (0000xxxx-0000-1000-8000-00805F9B34FB).
     * @throws IllegalArgumentException if the provided string doesn't conform to UUID convention.
     */
    public BleUuid(String uuid) throws IllegalArgumentException {
        // A null string throws NullPointerException here. For example, "180F" becomes "0000" +
        // "180F" + "-0000-1000-8000-00805F9B34FB".
        if (uuid.length() == 4) {
            // 16-bit UUID, convert to custom 128-bit UUID
           
            // Find the template UUID
            String template = "00000000-0000-1000-8000-00805F9B34FB";

            String uuidString =
                new StringBuilder()
                    .append(template.substring(0, 4))
                    .append(uuid)
                    .append(template.substring(8))
                .toString();
            
            // Non-hex characters in a short form make UUID.fromString throw
            // IllegalArgumentException.
            this.uuid = UUID.fromString(uuidString);
            
        } else if (uuid.length() == 8) {
            // 4-byte custom UUID, convert to custom 128-bit UUID
           
            // Find the template UUID
            String template = "00000000-0000-1000-8000-00805F9B34FB";

            // The eight characters replace the whole first group. For example, "12345678" becomes
            // 12345678-0000-1000-8000-00805F9B34FB.
            String uuidString =
                new StringBuilder()
                    .append(uuid)
                    .append(template.substring(8))
                .toString();
            
            this.uuid = UUID.fromString(uuidString);
            
        } else {
            // Full 128-bit UUID
            this.uuid = UUID.fromString(uuid);
        }
    }
    
    public BleUuid(UUID uuid) {
        if (uuid == null) {
            throw new NullPointerException();
        }
        
        this.uuid = uuid;
    }
    
    /**
     * @return The parsed, full 128-bit UUID.
     */
    public UUID getUuid() {
        return uuid;
    }
    
    @Override
    public boolean equals(Object other) {
        // This compares parsed UUID values, so two strings that differ only in hex letter case are
        // equal.
        return other != null && other instanceof BleUuid && uuid.equals(((BleUuid) other).uuid);
    }
    
    @Override
    public int hashCode() {
        // Must stay consistent with equals, because both depend only on the wrapped UUID.
        return uuid.hashCode();
    }
    
    /**
     * @return The full 128-bit human-readable UUID
     */
    @Override
    public String toString() {
        return uuid.toString();
    }
}
