/*
 * Parallel per-protocol tables indexed by id >> 4: display names, and the capability bitmasks that
 * Main.hasCapability tests.
 */
package shm.mobile.shmessenger;

public interface Protocols {
    final String[] protocolNames = new String[] {
        "Yahoo!",
        "MSN",
        "GTalk",
        "AIM",
        "ICQ",
        "Facebook"
    };
    final int[] capabilityMasks = new int[] {
        0xFFFF,
        0xFE3F,
        0x86FF,
        0xFFFF,
        0xFFFF,
        64
    };
}
